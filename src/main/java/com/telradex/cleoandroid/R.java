package com.telradex.cleoandroid;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int sex_array = 0x7f030000;
    }

    public static final class color {
        private color() {}

        public static int accentViolet = 0x7f060019;
        public static int black = 0x7f060022;
        public static int blue = 0x7f060023;
        public static int colorAccent = 0x7f060038;
        public static int colorPrimary = 0x7f060039;
        public static int colorPrimaryDark = 0x7f06003a;
        public static int dividerColor = 0x7f060078;
        public static int dividerTextColor = 0x7f060079;
        public static int gray = 0x7f06007e;
        public static int green = 0x7f06007f;
        public static int holo_blue_light = 0x7f060082;
        public static int ic_launcher_background = 0x7f060083;
        public static int primaryCream = 0x7f0600dd;
        public static int primaryViolet = 0x7f0600de;
        public static int purple_200 = 0x7f0600e7;
        public static int purple_500 = 0x7f0600e8;
        public static int purple_700 = 0x7f0600e9;
        public static int secondaryCream = 0x7f0600ed;
        public static int secondaryViolet = 0x7f0600ee;
        public static int teal_200 = 0x7f0600f9;
        public static int teal_700 = 0x7f0600fa;
        public static int textHighlight = 0x7f0600fd;
        public static int textLight = 0x7f0600fe;
        public static int textPrimary = 0x7f0600ff;
        public static int textSecondary = 0x7f060100;
        public static int white = 0x7f060105;
    }

    public static final class dimen {
        private dimen() {}

        public static int activity_horizontal_margin = 0x7f07004f;
        public static int activity_vertical_margin = 0x7f070050;
        public static int dividerHeight = 0x7f070091;
        public static int dividerTextSize = 0x7f070092;
        public static int fab_margin = 0x7f070093;
        public static int nav_header_height = 0x7f07018b;
        public static int nav_header_vertical_spacing = 0x7f07018c;
    }

    public static final class drawable {
        private drawable() {}

        public static int baseline_edit_note_24 = 0x7f08005e;
        public static int baseline_language_24 = 0x7f08005f;
        public static int baseline_note_24 = 0x7f080060;
        public static int baseline_voice_chat_24 = 0x7f080061;
        public static int bounding_box_background = 0x7f080062;
        public static int button_background = 0x7f08006b;
        public static int circle_background_primary = 0x7f08006c;
        public static int circle_background_secondary = 0x7f08006d;
        public static int cleo_logo = 0x7f08006e;
        public static int document_card_background = 0x7f080088;
        public static int ic_add_patient = 0x7f08008b;
        public static int ic_checkmark_circle = 0x7f080092;
        public static int ic_circle_half_filled = 0x7f080093;
        public static int ic_edit = 0x7f080095;
        public static int ic_ellipsis_circle = 0x7f080096;
        public static int ic_hide = 0x7f080097;
        public static int ic_hourglass = 0x7f080098;
        public static int ic_launcher_background = 0x7f08009a;
        public static int ic_launcher_foreground = 0x7f08009b;
        public static int ic_menu_camera = 0x7f08009c;
        public static int ic_menu_gallery = 0x7f08009d;
        public static int ic_menu_manage = 0x7f08009e;
        public static int ic_menu_rotate_blue = 0x7f08009f;
        public static int ic_menu_send = 0x7f0800a0;
        public static int ic_menu_share = 0x7f0800a1;
        public static int ic_menu_slideshow = 0x7f0800a2;
        public static int ic_menu_today_blue = 0x7f0800a3;
        public static int ic_multiple_account_24dp = 0x7f0800a8;
        public static int ic_quickstart = 0x7f0800ac;
        public static int ic_single_account_24dp = 0x7f0800ad;
        public static int microsoft_logo = 0x7f0800b8;
        public static int rounded_button = 0x7f0800d1;
        public static int rounded_edittext = 0x7f0800d2;
        public static int side_nav_bar = 0x7f0800d3;
    }

    public static final class id {
        private id() {}

        public static int action_calendar = 0x7f090039;
        public static int action_logout = 0x7f09003e;
        public static int action_refresh = 0x7f090044;
        public static int addPatientButtonContainer = 0x7f090049;
        public static int addPatientButtonIcon = 0x7f09004a;
        public static int backToDashboardButton = 0x7f09005b;
        public static int buttonAddEvaluation = 0x7f090068;
        public static int buttonContainer = 0x7f090069;
        public static int buttonCreatePatient = 0x7f09006a;
        public static int buttonGenerateMDM = 0x7f09006b;
        public static int buttonViewNote = 0x7f09006d;
        public static int calculateMDMButton = 0x7f09006f;
        public static int content_main = 0x7f09008d;
        public static int createNoteButton = 0x7f090092;
        public static int dividerTextView = 0x7f0900aa;
        public static int editTextPatientName = 0x7f0900b9;
        public static int editTextProcedureDescription = 0x7f0900ba;
        public static int expandableLayout = 0x7f0900c7;
        public static int imageView = 0x7f0900ec;
        public static int languageButton = 0x7f0900f8;
        public static int loadingLayout = 0x7f090102;
        public static int loadingSpinner = 0x7f090103;
        public static int loadingText = 0x7f090104;
        public static int loadingView = 0x7f090105;
        public static int logTextView = 0x7f090106;
        public static int logoImageView = 0x7f090107;
        public static int nav_b2c = 0x7f09013f;
        public static int nav_multiple_account = 0x7f090140;
        public static int nav_single_account = 0x7f090141;
        public static int noNotesTextView = 0x7f090148;
        public static int playPauseButton = 0x7f090160;
        public static int playPauseText = 0x7f090161;
        public static int progressBar = 0x7f090165;
        public static int quickstartButtonContainer = 0x7f090168;
        public static int quickstartButtonIcon = 0x7f090169;
        public static int recordButton = 0x7f09016d;
        public static int recordingTimer = 0x7f09016e;
        public static int recyclerView = 0x7f090170;
        public static int saveButton = 0x7f090179;
        public static int sectionTextView = 0x7f09018e;
        public static int selectedLanguageText = 0x7f090191;
        public static int sexSpinner = 0x7f090193;
        public static int signInButton = 0x7f090198;
        public static int sineWaveView = 0x7f09019a;
        public static int statusIcon = 0x7f0901b2;
        public static int successDetailMessage = 0x7f0901b9;
        public static int successIcon = 0x7f0901ba;
        public static int successMessage = 0x7f0901bb;
        public static int swipeRefreshLayout = 0x7f0901bc;
        public static int tabLayout = 0x7f0901bd;
        public static int termsTextView = 0x7f0901cc;
        public static int textView = 0x7f0901d8;
        public static int textViewPatientName = 0x7f0901d9;
        public static int textViewProcedureDescription = 0x7f0901da;
        public static int textViewSaveAndGoBack = 0x7f0901db;
        public static int textViewTitle = 0x7f0901dc;
        public static int toolbar = 0x7f0901eb;
        public static int toolbarBackButton = 0x7f0901ec;
        public static int toolbarSubtitle = 0x7f0901ed;
        public static int toolbarTitle = 0x7f0901ee;
        public static int toolbar_date = 0x7f0901ef;
        public static int toolbar_logout = 0x7f0901f0;
        public static int toolbar_refresh = 0x7f0901f1;
        public static int viewPager = 0x7f09020c;
    }

    public static final class layout {
        private layout() {}

        public static int activity_document_details = 0x7f0c001c;
        public static int activity_main = 0x7f0c001d;
        public static int activity_note_dashboard = 0x7f0c001e;
        public static int activity_record_encounter = 0x7f0c001f;
        public static int app_bar_main = 0x7f0c0020;
        public static int bottom_sheet_add_patient = 0x7f0c0021;
        public static int bottom_sheet_edit_document = 0x7f0c0022;
        public static int content_main = 0x7f0c0028;
        public static int custom_toolbar = 0x7f0c002a;
        public static int item_divider = 0x7f0c003e;
        public static int item_document = 0x7f0c003f;
        public static int layout_section = 0x7f0c0040;
        public static int nav_header_main = 0x7f0c006c;
        public static int spinner_placeholder = 0x7f0c0081;
    }

    public static final class menu {
        private menu() {}

        public static int activity_main_drawer = 0x7f0d0000;
        public static int menu_note_dashboard = 0x7f0d0001;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;
    }

    public static final class raw {
        private raw() {}

        public static int auth_config_b2c = 0x7f100000;
        public static int auth_config_multiple_account = 0x7f100001;
        public static int auth_config_single_account = 0x7f100002;
    }

    public static final class string {
        private string() {}

        public static int action_settings = 0x7f11001b;
        public static int app_name = 0x7f110020;
        public static int logo = 0x7f110081;
        public static int menu_gallery = 0x7f110097;
        public static int menu_home = 0x7f110098;
        public static int menu_send = 0x7f110099;
        public static int menu_share = 0x7f11009a;
        public static int menu_slideshow = 0x7f11009b;
        public static int menu_tools = 0x7f11009c;
        public static int nav_header_desc = 0x7f1100c0;
        public static int nav_header_subtitle = 0x7f1100c1;
        public static int nav_header_title = 0x7f1100c2;
        public static int navigation_drawer_close = 0x7f1100c3;
        public static int navigation_drawer_open = 0x7f1100c4;
        public static int record_button = 0x7f1100d4;
        public static int sign_in = 0x7f1100d8;
        public static int start_recording = 0x7f1100fc;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f120008;
        public static int AppTheme_AppBarOverlay = 0x7f120009;
        public static int AppTheme_NoActionBar = 0x7f12000a;
        public static int AppTheme_PopupOverlay = 0x7f12000b;
        public static int BottomSheet = 0x7f1200e8;
        public static int BottomSheetDialogTheme = 0x7f1200e9;
        public static int CustomTabText = 0x7f1200ee;
        public static int NoteText = 0x7f1200fe;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140001;
    }
}
