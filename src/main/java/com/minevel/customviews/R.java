package com.minevel.customviews;

public final class R {
	public static final class bool {
		public static final int isTablet = 0x7f0e0000;
	}
	public static final class drawable {
		public static final int ic_launcher = 0x7f0200f0;
		public static final int icon = 0x7f0200fa;
		public static final int loading = 0x7f0200ff;
		public static final int loading0 = 0x7f020100;
		public static final int loading1 = 0x7f020101;
		public static final int loading2 = 0x7f020102;
		public static final int loading3 = 0x7f020103;
		public static final int loading4 = 0x7f020104;
		public static final int loading5 = 0x7f020105;
		public static final int loading6 = 0x7f020106;
		public static final int loading7 = 0x7f020107;
	}
}
