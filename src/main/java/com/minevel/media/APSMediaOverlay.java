/*
 * Holds one overlay on a media unit: its type, parameters, placement and size strings, and a start
 * point and an end point. Each point may be given as a percentage or an absolute value, and the
 * end may also be a length after the start. The setters parse these strings and record which form
 * was used. adjustRelativeToDuration later turns them into absolute values once the duration is
 * known, and incrementStartAndEndPointsWithInterval shifts both. copyWithZone builds a separate
 * copy and deep-clones the reference fields.
 */
package com.minevel.media;

import com.rits.cloning.Cloner;

import java.util.HashMap;

public class APSMediaOverlay extends APSMediaTrackableObject implements Cloneable {
        public String type;
        public HashMap<String, Object> parameters;
        public float repeatAfter;
    public int zIndex;
    public APSMediaUnit parentUnit;



        public Object controller;


    public String absoluteOffsetX, absoluteOffsetY;
        public float fadeInDuration;

        public enum APSMediaOverlayPosition

{
    kAPSMediaOverlayPositionFullscreen,
    kAPSMediaOverlayPositionBottomLeft,
    kAPSMediaOverlayPositionBottomRight,
    kAPSMediaOverlayPositionTopLeft,
    kAPSMediaOverlayPositionTopRight,
    kAPSMediaOverlayPositionTop,
    kAPSMediaOverlayPositionBottom,
    kAPSMediaOverlayPositionLeft,
    kAPSMediaOverlayPositionRight,
    kAPSMediaOverlayPositionUnspecified

}
        /**
         * Start and end values whose meaning depends on the three flags below until
         * adjustRelativeToDuration clears those flags.
         */
        private int _startPoint;
        private int _endPoint;
        private boolean _relativeStartPoint;
        private boolean _relativeEndPoint;
        private boolean _absoluteDuration;
        public APSMediaOverlayPosition position;
        public String width;
        public String height;
        public boolean shouldBeRemoved;
        /**
         * The defaults span the whole duration, with start 0 and an end of 100 percent, placed at
         * the bottom at 100% width and 20% height.
         */
        public APSMediaOverlay()
        {
            super();
            repeatAfter = -1;
            _startPoint = 0;
            _endPoint = 100;
            _relativeEndPoint = true;
            position = APSMediaOverlayPosition.kAPSMediaOverlayPositionBottom;
            width = "100%";
            height = "20%";
            shouldBeRemoved = false;

        }

        /**
         * A value containing % is a percentage of the duration, and any other value is absolute.
         * For example, 25% stores 25 and marks it relative. Non-integer input such as 2.5% makes
         * Integer.parseInt throw.
         */
        public void setStartPoint(String sp)
{
    if (sp.contains("%")) {
        _startPoint = Integer.parseInt(sp.replace("%", ""));
        _relativeStartPoint = true;
    }
    else {
        _startPoint = Integer.parseInt(sp);
        _relativeStartPoint = false;
    }
}

  /**
   * % is checked before +, so each string takes one form: 50% is relative, +5 is a length added to
   * the start, and 40 is absolute. Each branch sets both flags, so an earlier form never lingers.
   */
  public void setEndPoint(String ep)
        {
            if (ep.contains("%")) {
                _endPoint = Integer.parseInt(ep.replace("%", ""));
                _relativeEndPoint = true;
                _absoluteDuration = false;
            }
            else if (ep.contains("+")) {
                _endPoint = Integer.parseInt(ep.replace("+", ""));
                _relativeEndPoint = false;
                _absoluteDuration = true;
            }
            else {
                _endPoint = Integer.parseInt(ep);
                _relativeEndPoint = false;
                _absoluteDuration = false;
            }
            }

        public int startPoint()
        {
            return _startPoint;
            }

        public int endPoint()
        {
            return _endPoint;
            }

       public void incrementStartAndEndPointsWithInterval(float interval)
        {
            // Each sum is truncated toward zero. For example, start 10 with interval 2.7 becomes
            // 12.
            _startPoint =(int) (_startPoint + interval);
            _endPoint = (int)(_endPoint + interval);
            }

        /**
         * Converts every pending form, in this order: relative start, relative end, then absolute
         * duration. For example, a 25% start with duration 60 becomes floor(25 * 60 / 100) = 15,
         * and a start of 10 with end "+5" becomes an end of 15.
         */
        public void adjustRelativeToDuration(int duration)
    {
        if (_relativeStartPoint) {
            _relativeStartPoint = false;
            _startPoint = (int)Math.floor(_startPoint * (double)duration / 100.0d);
        }
        if (_relativeEndPoint) {
            _relativeEndPoint = false;
            _endPoint = (int)Math.floor(_endPoint * (double)duration / 100.0d);
        }
        // This step runs after the start conversion, so a 25% start with duration 60 and an end of
        // +5 gives 15 + 5 = 20.
        if (_absoluteDuration) {
            _absoluteDuration = false;
            _endPoint += _startPoint;
        }
    }





            /**
             * parentUnit, controller and shouldBeRemoved are not copied and keep the new object's
             * constructor defaults.
             */
            public APSMediaOverlay copyWithZone() {
                APSMediaOverlay ao = new APSMediaOverlay();
                Cloner cloner=new Cloner();
                ao.type = cloner.deepClone(this.type);
                ao.parameters = cloner.deepClone(this.parameters);
                ao.position = this.position;
                ao.zIndex = this.zIndex;
                ao.width = cloner.deepClone(this.width);
                ao.height = cloner.deepClone(this.height);
                ao.absoluteOffsetX = cloner.deepClone(this.absoluteOffsetX);
                ao.absoluteOffsetY = cloner.deepClone(this.absoluteOffsetY);
                ao.fadeInDuration = this.fadeInDuration;
                ao.trackingURLs = cloner.deepClone(this.trackingURLs);
                ao.repeatAfter = this.repeatAfter;
                // The setters receive plain numbers, which mark both points as absolute. The three
                // flags are copied afterwards to restore the source's forms.
                ao.setStartPoint(Integer.toString(this._startPoint));
                ao.setEndPoint(Integer.toString(this._endPoint));
                ao._relativeStartPoint = this._relativeStartPoint;
                ao._relativeEndPoint = this._relativeEndPoint;
                ao._absoluteDuration = this._absoluteDuration;

                return ao;

            }

}
