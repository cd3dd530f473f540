package com.lanteza.gocoder.sdk.android;

public final class R {

    private R() {}

    public static final class attr {
        private attr() {}

        public static final int defaultCamera = 2130968764;
        public static final int frameSizePreset = 2130968829;
        public static final int scaleMode = 2130969006;
    }

    public static final class id {
        private id() {}

        public static final int back = 2131296333;
        public static final int center = 2131296353;
        public static final int crop = 2131296385;
        public static final int fill = 2131296433;
        public static final int frameSize1280x720 = 2131296450;
        public static final int frameSize1920x1080 = 2131296451;
        public static final int frameSize320x240 = 2131296452;
        public static final int frameSize3840x2160 = 2131296453;
        public static final int frameSize640x480 = 2131296454;
        public static final int frameSize960x540 = 2131296455;
        public static final int front = 2131296456;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] WOWZCameraView = { 2130968764, 2130968829, 2130969006 };
        public static final int WOWZCameraView_defaultCamera = 0;
        public static final int WOWZCameraView_frameSizePreset = 1;
        public static final int WOWZCameraView_scaleMode = 2;
    }
}
