package com.pedro.centralwidget;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int badge_amazon = 2130968576;
        public static int badge_app = 2130968577;
        public static int badge_buy = 2130968578;
        public static int badge_class_bom = 2130968579;
        public static int badge_class_default = 2130968580;
        public static int badge_class_excelente = 2130968581;
        public static int badge_class_ruim = 2130968582;
        public static int badge_conf = 2130968583;
        public static int badge_grupo = 2130968584;
        public static int badge_ml = 2130968585;
        public static int card_item = 2130968586;
        public static int dot_notif = 2130968606;
        public static int ic_bolt = 2130968609;
        public static int ic_cart = 2130968616;
        public static int ic_envio_full = 2130968617;
        public static int placeholder_carregando = 2130968631;
        public static int status_amarelo = 2130968632;
        public static int status_cinza = 2130968633;
        public static int status_verde = 2130968634;
        public static int thumb_bg = 2130968635;
        public static int tile_bg = 2130968636;
        public static int tile_lucro = 2130968637;
        public static int tile_lucro_amarelo = 2130968638;
        public static int widget_bg = 2130968639;
    }
    public static final class font {
        private font() {}
        public static int plus_jakarta_sans = 2131034112;
    }
    public static final class id {
        private id() {}
        public static int dot_promos = 2131099694;
        public static int header_promos = 2131099697;
        public static int i_buy = 2131099699;
        public static int i_cart = 2131099700;
        public static int i_conf = 2131099701;
        public static int i_grupo = 2131099702;
        public static int i_img = 2131099703;
        public static int i_ml = 2131099704;
        public static int i_row = 2131099705;
        public static int i_status = 2131099706;
        public static int i_t1 = 2131099707;
        public static int i_t2 = 2131099708;
        public static int i_t3 = 2131099709;
        public static int i_t4 = 2131099710;
        public static int i_tiles = 2131099711;
        public static int i_title = 2131099712;
        public static int i_value = 2131099713;
        public static int promos_empty = 2131099727;
        public static int promos_list = 2131099728;
        public static int widget_filtro = 2131099751;
        public static int widget_filtro_sw = 2131099752;
        public static int widget_refresh = 2131099753;
        public static int widget_title = 2131099754;
        public static int widget_updated = 2131099755;
    }
    public static final class layout {
        private layout() {}
        public static int widget_central = 2131230729;
        public static int widget_item = 2131230730;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131296256;
    }
    public static final class string {
        private string() {}
        public static int gcm_defaultSenderId = 2131427354;
        public static int google_api_key = 2131427355;
        public static int google_app_id = 2131427356;
        public static int google_crash_reporting_api_key = 2131427357;
        public static int google_storage_bucket = 2131427358;
        public static int project_id = 2131427359;
    }
    public static final class style {
        private style() {}
        public static int WidgetAppBadge = 2131492871;
        public static int WidgetBadgeRow = 2131492872;
        public static int WidgetClassBadge = 2131492873;
        public static int WidgetConfTag = 2131492874;
        public static int WidgetGrupoBadge = 2131492875;
        public static int WidgetIconBtn = 2131492876;
        public static int WidgetItemImage = 2131492877;
        public static int WidgetItemRow = 2131492878;
        public static int WidgetItemTitle = 2131492879;
        public static int WidgetItemValue = 2131492880;
        public static int WidgetMlBadge = 2131492881;
        public static int WidgetRightBtn = 2131492882;
        public static int WidgetTile = 2131492883;
    }
    public static final class xml {
        private xml() {}
        public static int widget_info = 2131623936;
    }
}
