package cyveto.app;

public final class R {
    private R() {}
    public static final class anim {
        private anim() {}
        public static int slide_in_left = 0x7f01002a;
        public static int slide_in_right = 0x7f01002b;
        public static int slide_out_left = 0x7f01002c;
        public static int slide_out_right = 0x7f01002d;
    }
    public static final class array {
        private array() {}
        public static int operatingModes = 0x7f030000;
        public static int operating_modes = 0x7f030001;
        public static int publicationModes = 0x7f030002;
        public static int publication_modes = 0x7f030003;
    }
    public static final class bool {
        private bool() {}
        public static int isAndroid15AndAbove = 0x7f050005;
    }
    public static final class color {
        private color() {}
        public static int active_button_color = 0x7f06001b;
        public static int active_delete_button_color = 0x7f06001c;
        public static int black = 0x7f060023;
        public static int grey = 0x7f06006b;
        public static int inactive_button_color = 0x7f06006e;
        public static int inactive_delete_button_color = 0x7f06006f;
        public static int myGreen = 0x7f0602df;
        public static int myRed = 0x7f0602e0;
        public static int myYellow = 0x7f0602e1;
        public static int purple_200 = 0x7f0602ec;
        public static int purple_500 = 0x7f0602ed;
        public static int purple_700 = 0x7f0602ee;
        public static int teal_200 = 0x7f0602fb;
        public static int teal_700 = 0x7f0602fc;
        public static int white = 0x7f060301;
    }
    public static final class dimen {
        private dimen() {}
        public static int offset_x = 0x7f0702ff;
        public static int offset_x_buttons = 0x7f070300;
        public static int offset_y_buttons = 0x7f070301;
    }
    public static final class drawable {
        private drawable() {}
        public static int arrow_forward_ios_24px = 0x7f080078;
        public static int btn_freq_down_background = 0x7f08007f;
        public static int btn_freq_down_background_active = 0x7f080080;
        public static int btn_freq_down_background_inactive = 0x7f080081;
        public static int ic_close = 0x7f0800a9;
        public static int ic_launcher_background = 0x7f0800ab;
        public static int ic_launcher_foreground = 0x7f0800ac;
        public static int ic_location = 0x7f0800ad;
        public static int ic_notification = 0x7f0800b5;
        public static int round_green_button = 0x7f0800fe;
        public static int round_red_button = 0x7f0800ff;
        public static int round_yellow_button = 0x7f080100;
    }
    public static final class id {
        private id() {}
        public static int action_about = 0x7f090033;
        public static int action_cache = 0x7f09003b;
        public static int action_close = 0x7f09003c;
        public static int action_map_radius = 0x7f090041;
        public static int action_peep = 0x7f090047;
        public static int action_show_af = 0x7f090048;
        public static int action_show_rt = 0x7f090049;
        public static int action_switch_theme = 0x7f09004a;
        public static int action_tef_remote = 0x7f09004b;
        public static int action_tef_rename = 0x7f09004c;
        public static int action_tef_source = 0x7f09004d;
        public static int action_upload = 0x7f09004f;
        public static int action_vibration = 0x7f090050;
        public static int btnFreqDown = 0x7f090072;
        public static int btnFreqUp = 0x7f090073;
        public static int btnScanToggle = 0x7f090074;
        public static int btnSearchDown = 0x7f090075;
        public static int btnSearchUp = 0x7f090076;
        public static int buttonContainer = 0x7f090077;
        public static int checkbox = 0x7f090085;
        public static int contentLayout = 0x7f090096;
        public static int copyUploadedFilesCheckBox = 0x7f09009b;
        public static int deleteButton = 0x7f0900a9;
        public static int descriptionEditText = 0x7f0900ac;
        public static int downloadButton = 0x7f0900ba;
        public static int emailEditText = 0x7f0900cb;
        public static int fileCheckBox = 0x7f0900d5;
        public static int fileNameTextView = 0x7f0900d6;
        public static int gpsLabel = 0x7f0900ea;
        public static int gpsTable = 0x7f0900eb;
        public static int landscapeRoot = 0x7f09010c;
        public static int leftColumn = 0x7f09010f;
        public static int leftScrollView = 0x7f090110;
        public static int logFilesRecyclerView = 0x7f090119;
        public static int logToggleButton = 0x7f09011a;
        public static int mainContent = 0x7f09011c;
        public static int mapContainer = 0x7f09011d;
        public static int omIdEditText = 0x7f09016c;
        public static int operatingModeSpinner = 0x7f09016f;
        public static int publicationModeSpinner = 0x7f090185;
        public static int remoteContainer = 0x7f090189;
        public static int remoteLayout = 0x7f09018a;
        public static int rightColumn = 0x7f09018e;
        public static int rightScrollView = 0x7f09018f;
        public static int rootLayout = 0x7f090193;
        public static int scrollView = 0x7f09019e;
        public static int toolbar = 0x7f090204;
        public static int txMapButton = 0x7f090210;
        public static int txMapWebView = 0x7f090211;
        public static int udpLabel = 0x7f090212;
        public static int udpTable = 0x7f090213;
        public static int uploadButton = 0x7f090218;
        public static int uploadProgressBar = 0x7f090219;
        public static int userInfoEditText = 0x7f09021b;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0c001c;
        public static int activity_upload = 0x7f0c001d;
        public static int item_log_file = 0x7f0c002e;
        public static int layout_tef_remote = 0x7f0c002f;
        public static int list_item_log_file = 0x7f0c0030;
    }
    public static final class menu {
        private menu() {}
        public static int menu_main = 0x7f0e0000;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_foreground = 0x7f0f0001;
        public static int ic_launcher_round = 0x7f0f0002;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f11001c;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f120009;
        public static int MyMaterialButtonStyle = 0x7f120134;
        public static int NoTintButtonStyle = 0x7f120135;
        public static int ShapeAppearanceOverlay_MyRoundCorners = 0x7f120190;
        public static int Theme_UDPServerApp = 0x7f12026f;
    }
    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140001;
        public static int filepaths = 0x7f140002;
    }
}
