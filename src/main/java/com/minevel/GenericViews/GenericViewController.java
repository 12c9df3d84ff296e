/*
 * Base RelativeLayout for every screen. It finds the screen's XML, in order in the locale's assets
 * folder, the assets, the files dir, and otherwise asks the server on a background thread. It
 * parses the XML into configs, elements and buttons, then build lays out the view and runs the
 * subclass hooks, images and actions queued under the screen's avi. Static helpers read typed
 * values from those attribute maps with a fallback map and a default, and translate text through a
 * table per locale. Action methods take their parameters as a list of strings.
 */
package com.minevel.GenericViews;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aviary.android.feather.FeatherActivity;
import com.makeramen.RoundedImageView;
import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.CoreServices.DebugClass;
import com.minevel.DataManagement.DataRequest;
import com.minevel.DataManagement.HudManager;
import com.minevel.DataSources.MultiFileDataSource;
import com.minevel.DataManagement.XMLGetter;
import com.minevel.LocalContentSources.LCSFavorites;
import com.minevel.LocalContentSources.LCSResources;
import com.minevel.LocalContentSources.LCSUserProfile;
import com.minevel.LocalContentSources.LocalContentSource;
import com.minevel.Main.BaseActivity;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.UserManager.UserManagerAdapter;
import com.minevel.Utilities.Action;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.MusicService;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Utilities.VideoPlayer;
import com.minevel.Views.MenuView;
import com.minevel.Views.ResizeAnimation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import net.robotmedia.billing.BillingController;

/**
 * Base of every screen. A screen is described by an XML file (paramXml) with one cfg element
 * (configs), e elements (elements) and b elements (navigation bar buttons). initialize() loads
 * it, builds the navigation bar, then the subclass builds its content in initializeChild() and
 * fills it in configureChild().
 */
public class GenericViewController extends RelativeLayout {

	public MainActivity parentActivity = null;
	/**
	 * Path of the screen's XML, relative to the assets or files dir. It is null when the intent
	 * has no paramXml, as for screens whose configs are set directly.
	 */
	private String paramXml = null;

	/**
	 * Key of this screen in GlobalSettings.activeViews, in queued actions and in ImageManager's
	 * queue; taken from cfg's avi, else paramXml.
	 */
	public String avi = null;
	public String navz = "";
	public boolean activeView = false;
	public WidgetViewController widgetParent = null;
	public GenericViewController parent = null;

	public HashMap<String, Object> configs = null;
	public ArrayList<HashMap<String, Object>> elements = null;
	public ArrayList<HashMap<String, Object>> buttons = null;

	// frame inside the parent widget, in points
	public int x, y, width, height;
	public float alpha = 1.0f, oldalpha = 1.0f;
	public boolean scaleVertically = true;

	/**
	 * Server URL used instead of the global one when this screen is fetched.
	 */
	public String dispatch = null;
	public boolean ignoreNavigationConfigs = false;
	public boolean hudlessLoad = false;
	public boolean drag = false, dragx = true, dragy = true;
	public int snapd = 0;
	public int minx = 0, miny = 0, maxx = -1, maxy = -1;
	public boolean isSplitMaster = false;
	public HashMap<String, Object> attachedRequestData = null;
	public boolean locationRequestData = false;
	/**
	 * The accuracy asked of the location provider when locationRequestData is set.
	 */
	public int locationRequestAccuracy = Criteria.ACCURACY_COARSE;
	public boolean ah = false;
	public int namePositionOfViewInBackstack = 0;
	public String lastAnimation = "0";

	public View childView = null;
	public View navigationBarLayout = null;
	public MenuView mMenu = null;
	private TextView eqwButton = null;
	public boolean lastSeenInLandscape = false;

	/**
	 * Image requests keyed by view, so recycleImages can clear the views and restoreImages can
	 * request the images again.
	 */
	public HashMap<RoundedImageView, ImageManager.ImageRequest> imgsToLoad = new HashMap<RoundedImageView, ImageManager.ImageRequest>();

	// templates of a screen filled by a local content source
	private ArrayList<HashMap<String, Object>> templates = null;

	public GenericViewController(Context context) {
		super(context);
		// Only a MainActivity context gives a parentActivity; any other context leaves it null.
		if (context instanceof MainActivity)
			parentActivity = (MainActivity) context;
	}

	public GenericViewController(MainActivity context, Intent intent) {
		this(context);
		paramXml = intent.getStringExtra("paramXml");
	}

	/* ---------- values of configs and elements ---------- */

	// From primary, then fallback, then def; any stored value is read through toString
	public static String getVarValueString(HashMap<String, Object> primary, HashMap<String, Object> fallback, String key, String def) {
		// A null primary or fallback is skipped. Key i with primary {} and fallback {i=a.png}
		// gives "a.png".
		Object value = primary != null ? primary.get(key) : null;
		if (value == null && fallback != null)
			value = fallback.get(key);
		return value != null ? value.toString() : def;
	}

	// Numbers may be stored as "80.0"; a value that is not a number gives def
	public static int getVarValueInteger(HashMap<String, Object> primary, HashMap<String, Object> fallback, String key, int def) {
		try {
			String value = getVarValueString(primary, fallback, key, null);
			// Rounds to the nearest integer: "80.6" gives 81, and "abc" gives def.
			return value != null ? Math.round(Float.parseFloat(value)) : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static float getVarValueFloat(HashMap<String, Object> primary, HashMap<String, Object> fallback, String key, float def) {
		try {
			String value = getVarValueString(primary, fallback, key, null);
			return value != null ? Float.parseFloat(value) : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static int getVarValueIntegerRatio(HashMap<String, Object> primary, HashMap<String, Object> fallback, String key, int def) {
		return getIntegerRatio(getVarValueInteger(primary, fallback, key, def));
	}

	// A list joined with "::"
	public static ArrayList<Integer> getVarArrayInteger(HashMap<String, Object> primary, HashMap<String, Object> fallback, String key, ArrayList<Integer> def) {
		String value = getVarValueString(primary, fallback, key, null);
		if (value == null)
			return def;
		ArrayList<Integer> list = new ArrayList<Integer>();
		// Blank items are dropped, so "10::::20" gives [10, 20]. An item that is not a number
		// throws NumberFormatException here instead of giving def.
		for (String item : value.split("::"))
			if (item.trim().length() > 0)
				list.add(Math.round(Float.parseFloat(item)));
		return list;
	}

	// In landscape the "l" key wins, e.g. "li" over "i"
	public static String getVarValueStringLandscape(HashMap<String, Object> primary, HashMap<String, Object> fallback, String key, String def) {
		if (GlobalSettings.currentOrientationIsLandscape)
			return getVarValueString(primary, fallback, "l" + key, getVarValueString(primary, fallback, key, def));
		return getVarValueString(primary, fallback, key, def);
	}

	public static String getVarValueLocalizedString(HashMap<String, Object> primary, HashMap<String, Object> fallback, String key, String def) {
		return localizedString(getVarValueString(primary, fallback, key, def));
	}

	public static String getString(HashMap<String, Object> map, String key) {
		Object value = map.get(key);
		return value != null ? value.toString() : null;
	}

	public static int getInteger(HashMap<String, Object> map, String key) {
		// The key must be present: a missing one gives null, and Float.parseFloat(null) throws.
		return Math.round(Float.parseFloat(getString(map, key)));
	}

	public static float getFloat(HashMap<String, Object> map, String key) {
		return Float.parseFloat(getString(map, key));
	}

	// points to pixels
	public static int getIntegerRatio(int points) {
		return UtilitiesClass.iPhoneXToAndroid(points);
	}

	public static int getIntegerRatio(String points) {
		return getIntegerRatio(Math.round(Float.parseFloat(points)));
	}

	private static HashMap<String, Object> strings = null;
	private static String stringsLocale = null;

	// The translation from assets/<locale>/strings.xml (<s k="English" v="translation"/>), else the key
	public static String localizedString(String key) {
		if (key == null)
			return null;
		String locale = CoreGlobalSettings.getLocale();
		// The table is reloaded only when a non-null locale differs from the loaded one. A null
		// locale keeps the loaded table, or builds an empty one on the first call.
		if (strings == null || (locale != null && !locale.equals(stringsLocale))) {
			strings = new HashMap<String, Object>();
			stringsLocale = locale;
			String xml = locale != null ? readAsset(locale + "/strings.xml") : null;
			// Each s element maps k to v; a later duplicate k overwrites an earlier one.
			for (HashMap<String, Object> s : UtilitiesClass.getWrapper(new XMLGetter().XMLParser("strings.xml", xml, new ArrayList<String>(Arrays.asList("s"))).responseHashMap, "s"))
				strings.put(getString(s, "k"), s.get("v"));
		}
		// Without a translation the key itself is returned.
		return getVarValueString(strings, null, key, key);
	}

	public static String readAsset(String name) {
		try {
			// Any failure, including a missing asset, gives null.
			return readStream(ACoreServices.getContext().getAssets().open(name));
		} catch (Exception e) {
			return null;
		}
	}

	private static String readStream(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		XMLGetter.copy(in, bytes);
		// The bytes are read as UTF-8 whatever the XML declares.
		return bytes.toString("UTF-8");
	}

	/* ---------- lifecycle ---------- */

	public void initialize() {
		// Images are loaded right after the build.
		initialize(false);
	}

	// doNotInitialize: the parent loads the images later
	public void initialize(final boolean doNotInitialize) {
		// When configs are set beforehand, as surl_ does, loading is skipped altogether.
		if (configs != null) {
			build(doNotInitialize);
			return;
		}
		String xml = readScreenFile();
		// A local file is parsed and built at once, on the calling thread.
		if (xml != null) {
			parseScreen(xml);
			build(doNotInitialize);
			return;
		}
		// not shipped with the app: the server has it
		new Thread(new Runnable() {
			public void run() {
				// With paramXml home.xml, this posts to the server URL with
				// type=xaction&act=getfile&path=home.xml appended.
				DataRequest request = new DataRequest((dispatch != null ? dispatch : CoreGlobalSettings.getXUrl()) + "?type=xaction&act=getfile&path=" + paramXml, null, null);
				request.data = requestData();
				byte[] answer = new XMLGetter().FileGrab(request, null).response;
				// A failed fetch is parsed as empty text, giving empty configs and elements, so
				// build still runs and shows an empty screen.
				parseScreen(answer != null ? new String(answer) : "");
				// build touches views, so it goes back to the UI thread.
				parentActivity.runOnUiThread(new Runnable() {
					public void run() {
						build(doNotInitialize);
					}
				});
			}
		}).start();
	}

	// The locale's folder of the assets first, then the assets, then the files dir
	private String readScreenFile() {
		if (paramXml == null)
			return null;
		// With locale fr this tries fr/home.xml in the assets, then home.xml in the assets, then
		// home.xml in the files dir.
		String xml = CoreGlobalSettings.getLocale() != null ? readAsset(CoreGlobalSettings.getLocale() + "/" + paramXml) : null;
		if (xml == null)
			xml = readAsset(paramXml);
		// intFilesDir ends with '/', so paramXml is appended directly.
		if (xml == null && new File(CoreGlobalSettings.getIntFilesDir() + paramXml).isFile()) {
			try {
				xml = readStream(new FileInputStream(CoreGlobalSettings.getIntFilesDir() + paramXml));
			} catch (Exception e) {
			}
		}
		return xml;
	}

	// Data posted with a screen request: the parent's data and, when asked, the location
	private HashMap<String, Object> requestData() {
		// Copied, so adding the location leaves attachedRequestData unchanged.
		HashMap<String, Object> data = attachedRequestData != null ? new HashMap<String, Object>(attachedRequestData) : null;
		if (locationRequestData) {
			try {
				LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
				Criteria criteria = new Criteria();
				criteria.setAccuracy(locationRequestAccuracy);
				// Uses only the last known position from the best enabled provider. A null
				// provider or location throws, and the request then goes without lat and lon.
				Location location = lm.getLastKnownLocation(lm.getBestProvider(criteria, true));
				if (data == null)
					data = new HashMap<String, Object>();
				data.put("lat", location.getLatitude());
				data.put("lon", location.getLongitude());
			} catch (Exception e) {
				DebugClass.Log("No location for the request: " + e);
			}
		}
		return data;
	}

	public void parseScreen(String xml) {
		// Collects only cfg, e and b elements, in document order.
		HashMap<String, Object> parsed = new XMLGetter().XMLParser(paramXml, xml, new ArrayList<String>(Arrays.asList("cfg", "e", "b"))).responseHashMap;
		ArrayList<HashMap<String, Object>> cfg = UtilitiesClass.getWrapper(parsed, "cfg");
		// Only the first cfg element counts. With none, configs is empty, so later reads give
		// their defaults.
		configs = cfg.size() > 0 ? cfg.get(0) : new HashMap<String, Object>();
		elements = UtilitiesClass.getWrapper(parsed, "e");
		// buttons already set (a pushed view's back button) are kept
		if (buttons == null)
			buttons = new ArrayList<HashMap<String, Object>>();
		buttons.addAll(UtilitiesClass.getWrapper(parsed, "b"));
	}

	private void build(boolean doNotInitialize) {
		// An avi set by the caller is kept.
		if (avi == null)
			avi = getVarValueString(configs, configs, "avi", paramXml);
		GlobalSettings.activeViews.put(avi, this);

		// Inside a widget the frame comes from x, y, width and height in points; a top-level
		// screen fills its parent.
		if (widgetParent != null) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(UtilitiesClass.iPhoneXToAndroid(width), UtilitiesClass.iPhoneYToAndroid(height, scaleVertically));
			params.leftMargin = UtilitiesClass.iPhoneXToAndroid(x);
			params.topMargin = UtilitiesClass.iPhoneYToAndroid(y, scaleVertically);
			setLayoutParams(params);
		} else {
			setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		if (buttons == null)
			buttons = new ArrayList<HashMap<String, Object>>();
		// The bar is built only when there are buttons or a title, and not when
		// ignoreNavigationConfigs is set.
		if (!ignoreNavigationConfigs && (buttons.size() > 0 || configs.get("title") != null))
			buildNavigationBar();

		childView = initializeChild();
		if (childView != null) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// With a bar, the content is laid out below it, which is why the bar gets a generated
			// id.
			if (navigationBarLayout != null)
				params.addRule(RelativeLayout.BELOW, navigationBarLayout.getId());
			addView(childView, params);
		}

		activeView = true;
		// Only top-level screens become current and are added to the session's pages.
		if (widgetParent == null) {
			GlobalSettings.currentView = this;
			BaseActivity.session.addPages(avi);
		}
		lastSeenInLandscape = GlobalSettings.currentOrientationIsLandscape;

		// a local content source fills the elements from the screen's templates
		if (configs.get("lcs") != null)
			startLocalContent();
		else
			configureChild();

		if (!doNotInitialize)
			restoreImages();

		// Actions queued for this avi before the screen existed run once it is built. remove drops
		// them, so they run only once.
		ArrayList<Action> queued = GlobalSettings.queuedActions.remove(avi);
		if (queued != null)
			ActionManager.getInstance().performActions(queued, this);

		// The first screen of the activity's stack hides the splash once it is built; for a
		// fetched screen that is after the server answers.
		if (parentActivity != null && parentActivity.viewStack != null && parentActivity.viewStack.size() > 0 && parentActivity.viewStack.get(0) == this)
			parentActivity.hideSplashScreen();
	}

	private void startLocalContent() {
		// On the first call the XML's elements become the templates, so a later reload, such as
		// resourcesDownloaded, works from them and not from the filled list.
		if (templates == null)
			templates = elements;
		elements = new ArrayList<HashMap<String, Object>>();
		String kind = getVarValueString(configs, configs, "lcs", "");
		// Any lcs value other than favourites or resources selects the user profile source.
		final LocalContentSource source = kind.equals("favourites") ? new LCSFavorites() : kind.equals("resources") ? new LCSResources() : new LCSUserProfile();
		source.delegate = this;
		source.configs = configs;
		source.source = kind;
		source.params = getVarValueString(configs, configs, "lcsp", "");
		source.templ = templates;
		new Thread(new Runnable() {
			public void run() {
				// retrieve runs on a new thread, and its results come back through
				// setElementsAndContinue.
				source.retrieve();
			}
		}).start();
	}

	// Called by a local content source, maybe off the UI thread
	public void setElementsAndContinue(final ArrayList<HashMap<String, Object>> newElements, ArrayList<HashMap<String, Object>> sections) {
		parentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// elements is replaced on the UI thread before configureChild reads it.
				elements = newElements;
				configureChild();
			}
		});
	}

	private void buildNavigationBar() {
		LinearLayout bar = new LinearLayout(getContext());
		// The generated id lets the content be laid out BELOW the bar.
		bar.setId(View.generateViewId());
		bar.setBackgroundColor(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "nbc", "333333")));
		bar.setGravity(Gravity.CENTER_VERTICAL);
		// The bar is 44 points high, scaled vertically like the screen.
		addView(bar, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UtilitiesClass.iPhoneYToAndroid(44, scaleVertically)));

		ArrayList<HashMap<String, Object>> right = new ArrayList<HashMap<String, Object>>();
		for (HashMap<String, Object> button : buttons) {
			// Buttons whose p starts with "l" go left of the title; all others, including those
			// without p, go right of the music sign.
			if (getVarValueString(button, button, "p", "").startsWith("l"))
				bar.addView(navigationButton(button));
			else
				right.add(button);
		}
		TextView title = new TextView(getContext());
		title.setText(localizedString(getVarValueString(configs, configs, "title", "")));
		title.setTextColor(Color.WHITE);
		title.setGravity(Gravity.CENTER);
		// Width 0 with weight 1 gives the title the space between the left and right buttons.
		bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		eqwButton = new TextView(getContext());
		eqwButton.setText("\u266B");
		eqwButton.setTextColor(Color.WHITE);
		bar.addView(eqwButton);
		for (HashMap<String, Object> button : right)
			bar.addView(navigationButton(button));
		navigationBarLayout = bar;
		toggleEQWButton();
	}

	private View navigationButton(final HashMap<String, Object> button) {
		TextView view = new TextView(getContext());
		view.setText(localizedString(getVarValueString(button, button, "t", "")));
		view.setTextColor(Color.WHITE);
		view.setPadding(getIntegerRatio(8), 0, getIntegerRatio(8), 0);
		view.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Each tap builds the action from the button's attributes and runs it against this
				// screen.
				ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(button), GenericViewController.this);
			}
		});
		return view;
	}

	// Shows the music sign in the navigation bar while the music service plays
	public void toggleEQWButton() {
		if (eqwButton != null)
			eqwButton.setVisibility(MusicService.getInstance() != null && MusicService.getInstance().mState == MusicService.State.Playing ? View.VISIBLE : View.GONE);
	}

	public View initializeChild() {
		return null;
	}

	public void configureChild() {
	}

	public void onResume() {
		activeView = true;
		if (widgetParent == null) {
			GlobalSettings.currentView = this;
			// a screen still loading from the server is counted when it is built
			if (avi != null)
				BaseActivity.session.addPages(avi);
		}
		// Resumes this screen's images in ImageManager's queue; onPause and onStop stop it.
		ImageManager.getInstance().startProcessingQueue(avi);
		toggleEQWButton();
	}

	// deallocate also drops the images; they are requested again by restoreImages
	public void onPause(boolean deallocate) {
		activeView = false;
		lastSeenInLandscape = GlobalSettings.currentOrientationIsLandscape;
		ImageManager.getInstance().stopProcessingQueue(avi);
		// Without deallocate the bitmaps stay, so the screen shows them again without reloading.
		if (deallocate)
			recycleImages();
	}

	public void onStop() {
		activeView = false;
		ImageManager.getInstance().stopProcessingQueue(avi);
		// Stopping always frees the images.
		recycleImages();
	}

	public void restoreImages() {
		// Requests each recorded image again after recycleImages cleared the views, and sets each
		// view's tag back to the image's url.
		for (ImageManager.ImageRequest request : new ArrayList<ImageManager.ImageRequest>(imgsToLoad.values())) {
			ImageManager.getInstance().getImage(request);
			request.imageView.setTag(request.url);
		}
	}

	public void recycleImages() {
		for (RoundedImageView image : imgsToLoad.keySet()) {
			// Drops both the background and the bitmap, and clears the tag that restoreImages
			// sets.
			image.setBackgroundDrawable(null);
			image.setImageBitmap(null);
			image.setTag(null);
		}
	}

	// The content height of a view whose height is not known: none
	public int contentHeight() {
		// Integer.MAX_VALUE stands for an unknown height.
		return Integer.MAX_VALUE;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		lastSeenInLandscape = GlobalSettings.currentOrientationIsLandscape;
	}

	// Applies x, y, width, height (points) and alpha, like the primitives do
	public void relayoutView(int duration) {
		relayoutFrame(this, x, y, width, height, scaleVertically, oldalpha, alpha, duration);
	}

	// Lays a view out at a frame in points, from oldalpha to alpha over duration ms; alpha 0 hides it
	public static void relayoutFrame(final View view, final int x, final int y, final int width, final int height, final boolean scaleVertically, final float oldalpha, final float alpha, final int duration) {
		((Activity) view.getContext()).runOnUiThread(new Runnable() {
			public void run() {
				// The view must sit in a RelativeLayout, and its current params are where the
				// resize starts.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
				int w = UtilitiesClass.iPhoneXToAndroid(width), h = UtilitiesClass.iPhoneYToAndroid(height, scaleVertically);
				int left = UtilitiesClass.iPhoneXToAndroid(x), top = UtilitiesClass.iPhoneYToAndroid(y, scaleVertically);
				AnimationSet anims = new AnimationSet(true);
				anims.setInterpolator(new LinearInterpolator());
				// keeps the alpha reached
				anims.setFillAfter(true);
				// Duration 0 applies the frame at once. Otherwise ResizeAnimation moves from the
				// current size and margins to the new ones over the duration.
				if (duration == 0) {
					params.width = w;
					params.height = h;
					params.leftMargin = left;
					params.topMargin = top;
					view.setLayoutParams(params);
				} else {
					anims.addAnimation(new ResizeAnimation(view, params.width, params.height, w, h, params.leftMargin, params.topMargin, left, top));
				}
				// Alpha always goes through the animation; with duration 0 it reaches the end
				// value at once.
				anims.addAnimation(new AlphaAnimation(oldalpha, alpha));
				anims.setDuration(duration);
				view.startAnimation(anims);
				view.setVisibility(alpha == 0 ? View.GONE : View.VISIBLE);
			}
		});
	}

	// The controller this one sits in
	public GenericViewController grabParent() {
		// widgetParent wins when both are set.
		return widgetParent != null ? widgetParent : parent;
	}

	/* ---------- actions ---------- */

	public void alert_(ArrayList<String> args) {
		AlertDialog alertDialog = UtilitiesClass.generateAlertDialog(parentActivity);
		alertDialog.setMessage(localizedString(args.get(0)));
		// The Ok button only closes the dialog.
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, localizedString("Ok"), (DialogInterface.OnClickListener) null);
		alertDialog.show();
	}

	// Back: out of the widget's backstack, or off the activity's view stack
	public void pop(ArrayList<String> args) {
		// The activity's root (index 0) is never popped, and a view not on the stack gets -1, so
		// nothing happens.
		if (widgetParent != null)
			widgetParent.pop(this);
		else if (parentActivity.viewStack.indexOf(this) > 0)
			parentActivity.popView();
	}

	// Back to the root of the widget's backstack, or to the view named by args.get(0)
	public void poptr(ArrayList<String> args) {
		if (widgetParent != null)
			widgetParent.poptr(avi);
	}

	public void popt_(ArrayList<String> args) {
		if (widgetParent != null)
			widgetParent.popt_(avi, args.get(0));
	}

	// The music service, for screens that have no player of their own
	public void play(ArrayList<String> args) {
		if (MusicService.getInstance() != null)
			MusicService.getInstance().togglePlay();
	}

	public void next(ArrayList<String> args) {
		if (MusicService.getInstance() != null)
			MusicService.getInstance().playNext();
	}

	// Back to the song's start, or to the song before within its first 3 s
	public void previous(ArrayList<String> args) {
		if (MusicService.getInstance() != null)
			MusicService.getInstance().playPrevious();
	}

	// A screen that is not a widget hands these to the widget it sits in
	public void rpsk_(ArrayList<String> args) {
		if (widgetParent != null)
			widgetParent.rpsk_(args);
	}

	public void rpa_(ArrayList<String> args) {
		if (widgetParent != null)
			widgetParent.rpa_(args);
	}

	/* ---------- forms and pickers ---------- */

	// An image from the gallery into a form field: gid::key::size (px); MainActivity saves it (request 1)
	public void pickimage_(ArrayList<String> args) {
		GlobalSettings.imagePickerControllerSettings = args;
		// The settings stay in GlobalSettings until MainActivity reads them with the result.
		parentActivity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
	}

	// A camera image into a form field: gid::key::size (request 2)
	public void captureimage_(ArrayList<String> args) {
		GlobalSettings.imagePickerControllerSettings = args;
		parentActivity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 2);
	}

	// Edits an image, posts it as "image" to a URL and shows the answered screen: image::url::hud text
	public void editsend_(ArrayList<String> args) {
		NavigatorController nav = new NavigatorController(parentActivity);
		nav.delegate = this;
		// When no hud text is given, "Loading" is used, translated.
		nav.request = new DataRequest(args.get(1), nav, localizedString(args.size() > 2 && args.get(2) != null ? args.get(2) : "Loading"));
		GlobalSettings.aviaryEditSend = nav;
		// Request 4 tells this result apart from editshare_'s request 5.
		edit(args.get(0), 4);
	}

	// Edits an image and shares it with the user manager: image::provider
	public void editshare_(ArrayList<String> args) {
		GlobalSettings.editshareService = args.size() > 1 ? args.get(1) : null;
		edit(args.get(0), 5);
	}

	// Shares an item with the user manager: provider::key=value... (title, text, url, itemimage, ga, itemid, ...)
	public void share_(ArrayList<String> args) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put("provider", args.get(0));
		for (int i = 1; i < args.size(); i++) {
			String[] field = args.get(i).split("=", 2);
			// split with a limit of 2 keeps any later '=' in the value: "url=a=b" stores url as
			// "a=b". Each argument must contain '='.
			item.put(field[0], field[1]);
		}
		GlobalSettings.userManager.loginAndExecuteShare(item);
	}

	// The image (any name images load by) goes to the editor as the file aviarytemp.tmp, edited in place
	private void edit(final String image, final int requestCode) {
		new Thread(new Runnable() {
			public void run() {
				try {
					FileOutputStream out = parentActivity.openFileOutput("aviarytemp.tmp", Context.MODE_PRIVATE);
					// PNG is lossless, so the quality of 100 has no effect.
					ImageUtilities.imageNamed(new ImageManager.ImageRequest(image)).compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
				} catch (Exception e) {
					DebugClass.Log("No image to edit: " + image + " " + e);
					return;
				}
				// A plain file path parsed as a Uri, used by the editor as both input and output.
				final Uri temp = Uri.parse(parentActivity.getFileStreamPath("aviarytemp.tmp").getPath());
				parentActivity.runOnUiThread(new Runnable() {
					public void run() {
						Intent editor = new Intent(parentActivity, FeatherActivity.class).setData(temp);
						editor.putExtra("output", temp);
						editor.putExtra("output-format", Bitmap.CompressFormat.PNG.name());
						editor.putExtra("output-quality", 100);
						parentActivity.startActivityForResult(editor, requestCode);
					}
				});
			}
		}).start();
	}

	// Scans a code (request 0); the result goes to processResult
	public void scan(ArrayList<String> args) {
		// The result comes back to processResult through this slot in GlobalSettings.
		GlobalSettings.codeScanActivity = this;
		parentActivity.startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), 0);
	}

	// The screen's scan action ("sca", with "sctavi", "scconf", ... like any action) runs with the scanned text as its params
	public void processResult(int resultCode, Intent data) {
		Action action = ActionManager.alternativeActionFromDictionaryWithPrefix(configs, "sc");
		// A cancelled scan, or a screen without a scan action, does nothing; the slot is cleared
		// either way.
		if (resultCode == Activity.RESULT_OK && action != null) {
			action.params = data.getStringExtra("SCAN_RESULT");
			ActionManager.getInstance().performAction(action, this);
		}
		GlobalSettings.codeScanActivity = null;
	}

	/* ---------- users and favourites ---------- */

	// Logs in with the adapter whose uidName is the parameter, or out when it is logged in
	public void tl_(ArrayList<String> args) {
		UserManagerAdapter adapter = GlobalSettings.userManager.adapterNamed(args.get(0));
		// adapterNamed must find an adapter; its isLogged flag chooses between logout and login.
		if (adapter.isLogged)
			adapter.logout();
		else
			adapter.login();
	}

	// Opens the URL in a web screen
	public void surl_(ArrayList<String> args) {
		WebViewController web = new WebViewController(parentActivity, new Intent());
		// configs are set before the push, so the web screen skips loading an XML file.
		web.configs = new HashMap<String, Object>();
		web.configs.put("url", args.get(0));
		web.elements = new ArrayList<HashMap<String, Object>>();
		parentActivity.pushView(web);
	}

	// Plays the URL in the full-screen video player
	public void video_(ArrayList<String> args) {
		parentActivity.startActivity(new Intent(parentActivity, VideoPlayer.class).putExtra("url", args.get(0)));
	}

	// The favourites screen: the file the app setting "alfvpx" names, else favourites.xml
	public void sfavourites(ArrayList<String> args) {
		Intent intent = new Intent().putExtra("paramXml", getVarValueString(GlobalSettings.shareParams, null, "alfvpx", "favourites.xml"));
		parentActivity.pushView(UtilitiesClass.getViewControllerOfType(parentActivity, "widget", intent));
	}

	// cat::itm::key::type::name=value...: removes the item (same itm and key) from the favourites
	// of category cat, or adds it with its fields (n, i, a, pr... as the favourites screen shows them)
	@SuppressWarnings("unchecked")
	public void afav_(ArrayList<String> args) {
		// Category news gives the list appc_favsnews, and a null category gives appc_favs.
		String list = "appc_favs" + (args.get(0) != null ? args.get(0) : "");
		String key = args.size() > 2 ? args.get(2) : null;
		// A missing list starts empty.
		ArrayList<HashMap<String, Object>> favs = (ArrayList<HashMap<String, Object>>) ACoreServices.getFromSharedPreferences(list, new ArrayList<HashMap<String, Object>>());
		HashMap<String, Object> fav = null;
		for (HashMap<String, Object> stored : favs)
			if (args.get(1).equals(stored.get("itm")) && (key == null ? stored.get("appc_favs_key") == null : key.equals(stored.get("appc_favs_key"))))
				fav = stored;
		if (fav != null) {
			// Calling it again with the same itm and key removes the item, so the action toggles.
			favs.remove(fav);
		} else {
			fav = new HashMap<String, Object>();
			fav.put("itm", args.get(1));
			if (key != null)
				fav.put("appc_favs_key", key);
			if (args.size() > 3 && args.get(3) != null)
				fav.put("appc_favs_type", args.get(3));
			for (int i = 4; i < args.size(); i++) {
				String[] field = args.get(i).split("=", 2);
				fav.put(field[0], field[1]);
			}
			favs.add(fav);
		}
		// The whole list is serialized and saved back.
		ACoreServices.addToSharedPreferences(list, favs);
	}

	/* ---------- billing (MainActivity's observer gets the answers) ---------- */

	// Asks billing to buy the product
	public void buy_(ArrayList<String> args) {
		BillingController.requestPurchase(parentActivity, args.get(0));
	}

	// Asks billing to restore the bought products, with the HUD until it answers
	public void restore(ArrayList<String> args) {
		HudManager.getInstance().showHud(parentActivity, localizedString("Loading"));
		BillingController.restoreTransactions(parentActivity);
	}

	/* ---------- downloads (MultiFileDataSource) ---------- */

	// url::folder::title::thumb for each file (thumb may be empty) into the files dir, then this screen reloads
	public void dlres_(ArrayList<String> args) {
		download(args, "resourcesDownloaded");
	}

	// url::folder::title of one file, then it opens
	public void dldoc_(ArrayList<String> args) {
		download(args, "presentDocumentPreviewWithUrl");
	}

	private void download(ArrayList<String> args, String selector) {
		ArrayList<MultiFileDataSource.FileRequest> files = new ArrayList<MultiFileDataSource.FileRequest>();
		// Parameters come in groups of four, and a group needs at least url, folder and title. For
		// 7 arguments that makes two files, the second with a null thumb.
		for (int i = 0; i + 2 < args.size(); i += 4) {
			MultiFileDataSource.FileRequest file = new MultiFileDataSource.FileRequest();
			file.url = args.get(i);
			// A null folder becomes the empty string.
			file.folder = args.get(i + 1) != null ? args.get(i + 1) : "";
			file.title = args.get(i + 2);
			file.thumb = i + 3 < args.size() ? args.get(i + 3) : null;
			files.add(file);
		}
		// selector names the method of this screen to call when the download is done:
		// resourcesDownloaded or presentDocumentPreviewWithUrl.
		new MultiFileDataSource(this, selector).downloadResources(files);
	}

	public void resourcesDownloaded() {
		// A screen filled by a local content source fetches again from its templates; other
		// screens only refill.
		if (templates != null)
			startLocalContent();
		else
			configureChild();
	}

	// Hands a downloaded file to the system's viewer, readable through the app's FileProvider
	public void presentDocumentPreviewWithUrl(String path) {
		Uri uri = FileProvider.getUriForFile(parentActivity, parentActivity.getPackageName() + ".fileprovider", new File(path));
		// The type comes from the lower-cased extension, so "a.PDF" gives application/pdf; an
		// unknown extension gives null.
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(path.lastIndexOf('.') + 1).toLowerCase());
		// Read permission is granted to the viewer for this URI only.
		parentActivity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
	}
}
