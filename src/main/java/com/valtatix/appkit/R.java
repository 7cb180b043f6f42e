package com.valtatix.appkit;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int account_button_type = 2130968578;
        public static int connect_button_size = 2130968901;
        public static int modalAccent100 = 2130969452;
        public static int modalAccent80 = 2130969453;
        public static int modalAccent90 = 2130969454;
        public static int modalBackground100 = 2130969455;
        public static int modalBackground125 = 2130969456;
        public static int modalBackground150 = 2130969457;
        public static int modalBackground175 = 2130969458;
        public static int modalBackground200 = 2130969459;
        public static int modalBackground225 = 2130969460;
        public static int modalBackground250 = 2130969461;
        public static int modalBackground275 = 2130969462;
        public static int modalBackground300 = 2130969463;
        public static int modalError = 2130969464;
        public static int modalForeground100 = 2130969465;
        public static int modalForeground125 = 2130969466;
        public static int modalForeground150 = 2130969467;
        public static int modalForeground175 = 2130969468;
        public static int modalForeground200 = 2130969469;
        public static int modalForeground225 = 2130969470;
        public static int modalForeground250 = 2130969471;
        public static int modalForeground275 = 2130969472;
        public static int modalForeground300 = 2130969473;
        public static int modalGrayGlass = 2130969474;
        public static int modalMode = 2130969475;
        public static int modalSuccess = 2130969476;
        public static int open_network_select = 2130969546;
    }

    public static final class drawable {
        private drawable() {}

        public static int browser = 2131230861;
        public static int dao = 2131230906;
        public static int defi = 2131230914;
        public static int defi_alt = 2131230915;
        public static int eth = 2131230926;
        public static int ic_all_wallets = 2131230941;
        public static int ic_browser = 2131230946;
        public static int ic_check = 2131230954;
        public static int ic_chevron_left = 2131230955;
        public static int ic_chevron_right = 2131230956;
        public static int ic_close = 2131230959;
        public static int ic_compass = 2131230962;
        public static int ic_copy = 2131230963;
        public static int ic_disconnect = 2131230964;
        public static int ic_email = 2131230966;
        public static int ic_error = 2131230968;
        public static int ic_external_link = 2131230970;
        public static int ic_forward_chevron = 2131230973;
        public static int ic_google_playstore = 2131230977;
        public static int ic_info = 2131230978;
        public static int ic_mobile = 2131230989;
        public static int ic_question_mark = 2131230997;
        public static int ic_retry = 2131231001;
        public static int ic_scan = 2131231003;
        public static int ic_scan_qr = 2131231004;
        public static int ic_search = 2131231005;
        public static int ic_select_network = 2131231007;
        public static int ic_success = 2131231014;
        public static int ic_swap = 2131231016;
        public static int ic_wallet = 2131231020;
        public static int ic_wallet_connect_logo = 2131231022;
        public static int ic_wallet_connect_qr_logo = 2131231023;
        public static int ic_web = 2131231024;
        public static int layers = 2131231048;
        public static int lock = 2131231050;
        public static int login = 2131231051;
        public static int network = 2131231147;
        public static int nft = 2131231148;
        public static int noun = 2131231162;
        public static int profile = 2131231176;
        public static int system = 2131231198;
        public static int wallet_placeholder = 2131231209;
        public static int walletconnect_blue = 2131231210;
    }

    public static final class id {
        private id() {}

        public static int AUTO = 2131361793;
        public static int DARK = 2131361797;
        public static int LIGHT = 2131361799;
        public static int MIXED = 2131361801;
        public static int NORMAL = 2131361802;
        public static int SMALL = 2131361808;
        public static int root = 2131362359;
        public static int web3ModalGraph = 2131362518;
        public static int web3ModalSheet = 2131362519;
    }

    public static final class layout {
        private layout() {}

        public static int view_button = 2131558549;
        public static int view_web3modal = 2131558550;
    }

    public static final class navigation {
        private navigation() {}

        public static int web3modal_graph = 2131820544;
    }

    public static final class style {
        private style() {}

        public static int Web3ModalBottomSheetDialogTheme = 2132083483;
        public static int Web3ModalStyle = 2132083484;
        public static int Web3ModalTheme = 2132083485;
        public static int Web3ModalTheme_DialogTheme = 2132083486;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] AccountButton = new int[]{R.attr.account_button_type};
        public static int AccountButton_account_button_type = 0;
        public static int[] ConnectButton = new int[]{R.attr.connect_button_size};
        public static int ConnectButton_connect_button_size = 0;
        public static int[] Web3Button = new int[]{R.attr.account_button_type, R.attr.connect_button_size};
        public static int Web3Button_account_button_type = 0;
        public static int Web3Button_connect_button_size = 1;
        public static int[] Web3ModalView = new int[]{R.attr.open_network_select};
        public static int Web3ModalView_open_network_select = 0;
    }
}
