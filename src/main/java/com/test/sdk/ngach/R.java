package com.test.sdk.ngach;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class color {
        public static final int colorAccent=0x7f010000;
        public static final int colorPrimary=0x7f010001;
        public static final int colorPrimaryDark=0x7f010002;
    }
    public static final class dimen {
        public static final int fab_margin=0x7f020000;
    }
    public static final class drawable {
        public static final int ic_launcher_background=0x7f030000;
    }
    public static final class id {
        public static final int addbanner=0x7f040000;
        public static final int adview=0x7f040001;
        public static final int bt1=0x7f040002;
        public static final int bt2=0x7f040003;
        public static final int bt21=0x7f040004;
        public static final int bt22=0x7f040005;
        public static final int bt23=0x7f040006;
        public static final int bt3=0x7f040007;
        public static final int bt31=0x7f040008;
        public static final int bt32=0x7f040009;
        public static final int bt33=0x7f04000a;
        public static final int clearshowads=0x7f04000b;
        public static final int load=0x7f04000c;
        public static final int loadshow=0x7f04000d;
        public static final int next=0x7f04000e;
        public static final int removebanner=0x7f04000f;
        public static final int show=0x7f040010;
        public static final int view=0x7f040011;
    }
    public static final class layout {
        public static final int activity_main=0x7f050000;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f060000;
        public static final int ic_launcher_round=0x7f060001;
    }
    public static final class string {
        public static final int action_settings=0x7f070000;
        public static final int app_name=0x7f070001;
        //////////////////////////////////////////////////Google-Services
        public static final int firebase_database_url=0x7f070002;
        public static final int google_api_key=0x7f070003;
        public static final int google_app_id=0x7f070004;
        public static final int google_storage_bucket=0x7f070005;
    }
}
