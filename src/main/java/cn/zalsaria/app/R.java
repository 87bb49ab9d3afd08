package cn.zalsaria.app;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int gear=0x7f020000;
        public static final int ic_launcher=0x7f020001;
    }
    public static final class id {
        public static final int btSet=0x7f070001;
        public static final int btUnSet=0x7f070002;
        public static final int infoTxt=0x7f070000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int hello_world=0x7f050001;
    }
    public static final class style {
        public static final int AppTheme=0x7f060000;
    }
    public static final class xml {
        public static final int device_filter=0x7f040000;
    }
}
