package net.dorderel.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int amber = 0x7f05001b;
        public static int ink = 0x7f050036;
        public static int ink2 = 0x7f050037;
        public static int ok = 0x7f050046;
        public static int paper = 0x7f050047;
        public static int paper2 = 0x7f050048;
        public static int rule = 0x7f050053;
        public static int seal = 0x7f050054;
    }

    public static final class drawable {
        private drawable() {}

        public static int battlement = 0x7f07004f;
        public static int box = 0x7f070050;
        public static int box_accent = 0x7f070051;
        public static int btn_primary = 0x7f070056;
        public static int btn_seal = 0x7f07005b;
        public static int btn_secondary = 0x7f07005c;
        public static int ic_launcher_background = 0x7f070063;
        public static int ic_launcher_foreground = 0x7f070064;
        public static int ic_mark = 0x7f070065;
        public static int ic_notify = 0x7f070066;
        public static int input_bg = 0x7f070067;
    }

    public static final class id {
        private id() {}

        public static int about_text = 0x7f080006;
        public static int account = 0x7f080028;
        public static int acct = 0x7f080029;
        public static int banner = 0x7f080041;
        public static int banner_text = 0x7f080042;
        public static int banner_title = 0x7f080043;
        public static int btn_about = 0x7f080047;
        public static int btn_banner_pay = 0x7f080048;
        public static int btn_card = 0x7f080049;
        public static int btn_connect = 0x7f08004a;
        public static int btn_copy = 0x7f08004b;
        public static int btn_create = 0x7f08004c;
        public static int btn_create_invite = 0x7f08004d;
        public static int btn_cur_czk = 0x7f08004e;
        public static int btn_cur_eur = 0x7f08004f;
        public static int btn_diag = 0x7f080050;
        public static int btn_extend = 0x7f080051;
        public static int btn_id_continue = 0x7f080052;
        public static int btn_id_copy = 0x7f080053;
        public static int btn_id_share = 0x7f080054;
        public static int btn_invite_toggle = 0x7f080055;
        public static int btn_ip_check = 0x7f080056;
        public static int btn_login = 0x7f080057;
        public static int btn_logout = 0x7f080058;
        public static int btn_months_minus = 0x7f080059;
        public static int btn_months_plus = 0x7f08005a;
        public static int btn_pay_btc = 0x7f08005b;
        public static int btn_pay_topup = 0x7f08005c;
        public static int btn_update_download = 0x7f08005d;
        public static int btn_update_later = 0x7f08005e;
        public static int btn_vpn_settings = 0x7f08005f;
        public static int devkey = 0x7f08006c;
        public static int diag = 0x7f08006d;
        public static int expires = 0x7f080075;
        public static int handshake = 0x7f080079;
        public static int idcard = 0x7f08007f;
        public static int idcard_id = 0x7f080080;
        public static int idcard_saved = 0x7f080081;
        public static int invite = 0x7f080085;
        public static int invite_box = 0x7f080086;
        public static int ip_label = 0x7f080087;
        public static int ip_value = 0x7f080088;
        public static int ks_state = 0x7f08008a;
        public static int login = 0x7f08008f;
        public static int login_status = 0x7f080090;
        public static int main = 0x7f080091;
        public static int main_status = 0x7f080092;
        public static int pay_bank = 0x7f08009f;
        public static int pay_bank_toggle = 0x7f0800a0;
        public static int pay_btc_box = 0x7f0800a1;
        public static int pay_card_box = 0x7f0800a2;
        public static int pay_intro = 0x7f0800a3;
        public static int pay_months = 0x7f0800a4;
        public static int pay_note = 0x7f0800a5;
        public static int pay_section = 0x7f0800a6;
        public static int pay_slot_bottom = 0x7f0800a7;
        public static int pay_slot_top = 0x7f0800a8;
        public static int pay_status = 0x7f0800a9;
        public static int pay_topup_note = 0x7f0800aa;
        public static int scroll = 0x7f0800b2;
        public static int server = 0x7f0800c1;
        public static int state = 0x7f0800cc;
        public static int tagline = 0x7f0800dd;
        public static int transfer = 0x7f0800e8;
        public static int update_box = 0x7f0800ec;
        public static int update_hash = 0x7f0800ed;
        public static int update_notes = 0x7f0800ee;
        public static int update_title = 0x7f0800ef;
        public static int version = 0x7f0800f1;
    }

    public static final class layout {
        private layout() {}

        public static int activity_about = 0x7f0b001c;
        public static int activity_main = 0x7f0b001d;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class plurals {
        private plurals() {}

        public static int months = 0x7f0d0000;
    }

    public static final class string {
        private string() {}

        public static int about_text = 0x7f0e001b;
        public static int about_title = 0x7f0e001c;
        public static int account = 0x7f0e001d;
        public static int account_hint = 0x7f0e001e;
        public static int account_id = 0x7f0e001f;
        public static int account_inactive = 0x7f0e0020;
        public static int account_inactive_text = 0x7f0e0021;
        public static int activating = 0x7f0e0022;
        public static int activating_hint = 0x7f0e0023;
        public static int app_name = 0x7f0e0025;
        public static int bank_account = 0x7f0e0026;
        public static int bank_amount = 0x7f0e0027;
        public static int bank_bic = 0x7f0e0028;
        public static int bank_hide = 0x7f0e0029;
        public static int bank_hint_czk = 0x7f0e002a;
        public static int bank_hint_eur = 0x7f0e002b;
        public static int bank_iban = 0x7f0e002c;
        public static int bank_message = 0x7f0e002d;
        public static int bank_name = 0x7f0e002e;
        public static int bank_pending = 0x7f0e002f;
        public static int bank_show = 0x7f0e0030;
        public static int bank_vs = 0x7f0e0031;
        public static int btn_about = 0x7f0e0032;
        public static int btn_check = 0x7f0e0033;
        public static int btn_connect = 0x7f0e0034;
        public static int btn_continue = 0x7f0e0035;
        public static int btn_copy = 0x7f0e0036;
        public static int btn_create = 0x7f0e0037;
        public static int btn_create_invite = 0x7f0e0038;
        public static int btn_diag = 0x7f0e0039;
        public static int btn_disconnect = 0x7f0e003a;
        public static int btn_download = 0x7f0e003b;
        public static int btn_extend = 0x7f0e003c;
        public static int btn_extend_hide = 0x7f0e003d;
        public static int btn_invite = 0x7f0e003e;
        public static int btn_later = 0x7f0e003f;
        public static int btn_logout = 0x7f0e0040;
        public static int btn_pay_now = 0x7f0e0041;
        public static int btn_share = 0x7f0e0042;
        public static int btn_vpn_settings = 0x7f0e0043;
        public static int clip_label = 0x7f0e004b;
        public static int confirm_logout = 0x7f0e004c;
        public static int connected = 0x7f0e004d;
        public static int connecting = 0x7f0e004e;
        public static int copied = 0x7f0e004f;
        public static int create_note = 0x7f0e0050;
        public static int cur_czk = 0x7f0e0051;
        public static int cur_eur = 0x7f0e0052;
        public static int currency = 0x7f0e0053;
        public static int dash = 0x7f0e0054;
        public static int device_key = 0x7f0e0055;
        public static int devices_count = 0x7f0e0056;
        public static int diag_text = 0x7f0e0057;
        public static int diag_title = 0x7f0e0058;
        public static int disconnected = 0x7f0e0059;
        public static int dur_hm = 0x7f0e005a;
        public static int dur_m = 0x7f0e005b;
        public static int ellipsis = 0x7f0e005c;
        public static int err_bad_response = 0x7f0e005d;
        public static int err_device_limit = 0x7f0e005e;
        public static int err_device_limit_trial = 0x7f0e005f;
        public static int err_expired = 0x7f0e0060;
        public static int err_http = 0x7f0e0061;
        public static int err_id_format = 0x7f0e0062;
        public static int err_invalid_invite = 0x7f0e0063;
        public static int err_invite_required = 0x7f0e0064;
        public static int err_list_expired = 0x7f0e0065;
        public static int err_no_browser = 0x7f0e0066;
        public static int err_no_handshake = 0x7f0e0067;
        public static int err_no_internet = 0x7f0e0068;
        public static int err_no_server_list = 0x7f0e0069;
        public static int err_no_servers = 0x7f0e006a;
        public static int err_payment_unavailable = 0x7f0e006b;
        public static int err_rate_limit = 0x7f0e006c;
        public static int err_server_down = 0x7f0e006d;
        public static int err_signature = 0x7f0e006e;
        public static int err_tls = 0x7f0e006f;
        public static int err_too_many_accounts = 0x7f0e0070;
        public static int err_tunnel = 0x7f0e0071;
        public static int err_unknown = 0x7f0e0072;
        public static int err_unknown_account = 0x7f0e0073;
        public static int err_unknown_account_main = 0x7f0e0074;
        public static int err_vpn_denied = 0x7f0e0075;
        public static int exit_ip = 0x7f0e0076;
        public static int expired_suffix = 0x7f0e0077;
        public static int handshake = 0x7f0e0078;
        public static int idcard_note = 0x7f0e0079;
        public static int idcard_saved = 0x7f0e007a;
        public static int invite_hint = 0x7f0e007b;
        public static int ks_state = 0x7f0e007c;
        public static int ks_text = 0x7f0e007d;
        public static int ks_title = 0x7f0e007e;
        public static int ks_unknown = 0x7f0e007f;
        public static int ks_when_connected = 0x7f0e0080;
        public static int length = 0x7f0e0081;
        public static int months_fewer = 0x7f0e0082;
        public static int months_more = 0x7f0e0083;
        public static int months_price = 0x7f0e0084;
        public static int need_saved_connect = 0x7f0e0085;
        public static int no = 0x7f0e0086;
        public static int no_answer = 0x7f0e0087;
        public static int no_trial = 0x7f0e0088;
        public static int no_trial_text = 0x7f0e0089;
        public static int not_registered = 0x7f0e008a;
        public static int note_id = 0x7f0e008b;
        public static int notify_connected = 0x7f0e008c;
        public static int notify_connecting = 0x7f0e008d;
        public static int notify_connecting_text = 0x7f0e008e;
        public static int notify_no_answer = 0x7f0e008f;
        public static int notify_no_answer_text = 0x7f0e0090;
        public static int notify_text = 0x7f0e0091;
        public static int off = 0x7f0e0092;
        public static int offline = 0x7f0e0093;
        public static int on = 0x7f0e0094;
        public static int pay_any_amount = 0x7f0e0095;
        public static int pay_bitcoin = 0x7f0e0096;
        public static int pay_btc_amount = 0x7f0e0097;
        public static int pay_card = 0x7f0e0098;
        public static int pay_card_amount = 0x7f0e0099;
        public static int pay_intro = 0x7f0e009a;
        public static int pay_intro_extend = 0x7f0e009b;
        public static int pay_intro_trial = 0x7f0e009c;
        public static int pay_need_saved = 0x7f0e009d;
        public static int pay_note = 0x7f0e009e;
        public static int pay_opened = 0x7f0e009f;
        public static int pay_opening = 0x7f0e00a0;
        public static int pay_topup_note = 0x7f0e00a1;
        public static int payment = 0x7f0e00a2;
        public static int registering = 0x7f0e00a3;
        public static int seconds_ago = 0x7f0e00a5;
        public static int server = 0x7f0e00a6;
        public static int share_id_text = 0x7f0e00a7;
        public static int share_id_title = 0x7f0e00a8;
        public static int status_channel = 0x7f0e00aa;
        public static int tagline = 0x7f0e00ab;
        public static int transfer = 0x7f0e00ac;
        public static int transfer_value = 0x7f0e00ad;
        public static int trial_ended = 0x7f0e00ae;
        public static int trial_ended_text = 0x7f0e00af;
        public static int trial_left = 0x7f0e00b0;
        public static int trial_left_text = 0x7f0e00b1;
        public static int update_sha = 0x7f0e00b2;
        public static int update_title = 0x7f0e00b3;
        public static int using_cached_list = 0x7f0e00b4;
        public static int valid_until = 0x7f0e00b5;
        public static int version_line = 0x7f0e00b6;
        public static int waiting = 0x7f0e00b7;
        public static int wordmark = 0x7f0e00b8;
        public static int working = 0x7f0e00b9;
        public static int yes = 0x7f0e00ba;
        public static int your_account_id = 0x7f0e00bb;
        public static int your_ip = 0x7f0e00bc;
    }

    public static final class style {
        private style() {}

        public static int Btn = 0x7f0f00a1;
        public static int BtnSecondary = 0x7f0f00a2;
        public static int Heading = 0x7f0f00a3;
        public static int Input = 0x7f0f00a4;
        public static int Label = 0x7f0f00a5;
        public static int Mono = 0x7f0f00a6;
        public static int Theme_Dorderel = 0x7f0f0110;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f110000;
    }
}
