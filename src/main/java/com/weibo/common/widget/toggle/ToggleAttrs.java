/*
 * Holds fixed integer tables for a switch-style toggle: a set of named index constants and one int
 * array that they index into. Each constant names a position in the SwitchButton array, so
 * SwitchButton[SwitchButton_onColor] reads the entry at position 11. Every member is a
 * compile-time constant or a static array.
 */
package com.weibo.common.widget.toggle;

public final class ToggleAttrs {

    /**
     * Groups the index constants with the array they address. The 25 constants use every value
     * from 0 to 24 exactly once, one for each array entry.
     */
    public static final class SwitchButtonStyleable {

        /**
         * Positions follow the alphabetical order of the names: animationVelocity is 0,
         * cornerRadius is 1 and thumb_width is 24. Inserting an entry into the array means
         * renumbering every constant after it.
         */
        public static final int SwitchButton_offFrameColor = 10;
        public static final int SwitchButton_frame_size = 2;
        public static final int SwitchButton_onDrawable = 12;
        public static final int SwitchButton_offDrawable = 9;
        public static final int SwitchButton_insetTop = 6;
        public static final int SwitchButton_onColor = 11;
        public static final int SwitchButton_thumbPressedColor = 17;
        public static final int SwitchButton_thumb_height = 18;
        public static final int SwitchButton_thumb_marginBottom = 20;
        public static final int SwitchButton_thumb_marginTop = 23;
        public static final int SwitchButton_offColor = 8;
        public static final int SwitchButton_animationVelocity = 0;
        public static final int SwitchButton_onFrameColor = 13;
        public static final int SwitchButton_cornerRadius = 1;
        public static final int SwitchButton_insetRight = 5;
        public static final int SwitchButton_thumb_marginLeft = 21;
        public static final int SwitchButton_insetBottom = 3;
        public static final int SwitchButton_thumbFrameColor = 16;
        public static final int SwitchButton_thumbColor = 14;
        public static final int SwitchButton_insetLeft = 4;
        public static final int SwitchButton_measureFactor = 7;
        public static final int SwitchButton_thumb_width = 24;
        public static final int SwitchButton_thumbDrawable = 15;
        public static final int SwitchButton_thumb_marginRight = 22;
        public static final int SwitchButton_thumb_margin = 19;

        /**
         * Entries are in ascending numeric order. Reordering or removing one without changing the
         * matching constants above makes lookups read the wrong slot.
         */
        public static final int[] SwitchButton = new int[] { 2130968619,
                2130968698,
                2130968756,
                2130968775,
                2130968777,
                2130968778,
                2130968779,
                2130968881,
                2130968903,
                2130968904,
                2130968905,
                2130968906,
                2130968907,
                2130968908,
                2130969014,
                2130969015,
                2130969016,
                2130969017,
                2130969021,
                2130969022,
                2130969023,
                2130969024,
                2130969025,
                2130969026,
                2130969027,
        };

    }
}
