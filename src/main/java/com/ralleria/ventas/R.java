package com.ralleria.ventas;

public final class R {

    private R() {
    }

    public static final class dimen {
        public static int wh_chip_label_size = 0x7f050075;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f060064;
        public static int ic_launcher_foreground = 0x7f060065;
        public static int ic_launcher_monochrome = 0x7f060066;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int action_continue = 0x7f0c0002;
        public static int activation_button = 0x7f0c001b;
        public static int activation_code = 0x7f0c001c;
        public static int activation_code_required = 0x7f0c001d;
        public static int activation_company_no = 0x7f0c001e;
        public static int activation_company_no_required = 0x7f0c001f;
        public static int activation_failed = 0x7f0c0020;
        public static int app_name = 0x7f0c0022;
        public static int common_back = 0x7f0c002c;
        public static int common_cancel = 0x7f0c002d;
        public static int common_clear = 0x7f0c002e;
        public static int common_clear_date = 0x7f0c002f;
        public static int common_close = 0x7f0c0030;
        public static int common_end = 0x7f0c0031;
        public static int common_load_failed = 0x7f0c0032;
        public static int common_loading = 0x7f0c0033;
        public static int common_locked_seconds = 0x7f0c0034;
        public static int common_manager_password = 0x7f0c0035;
        public static int common_no_paired_printer = 0x7f0c0036;
        public static int common_ok = 0x7f0c0037;
        public static int common_password = 0x7f0c0038;
        public static int common_remove = 0x7f0c0039;
        public static int common_retry = 0x7f0c003a;
        public static int common_select = 0x7f0c003b;
        public static int common_start = 0x7f0c003c;
        public static int common_wrong_password = 0x7f0c003d;
        public static int cust_empty = 0x7f0c003e;
        public static int cust_label = 0x7f0c003f;
        public static int cust_no_match = 0x7f0c0040;
        public static int cust_search_hint = 0x7f0c0041;
        public static int cust_title = 0x7f0c0042;
        public static int dash_date = 0x7f0c0043;
        public static int dash_low_stock = 0x7f0c0044;
        public static int dash_no_company_text = 0x7f0c0045;
        public static int dash_no_company_title = 0x7f0c0046;
        public static int dash_no_data = 0x7f0c0047;
        public static int dash_no_low_stock = 0x7f0c0048;
        public static int dash_print_date_report = 0x7f0c0049;
        public static int dash_print_done = 0x7f0c004a;
        public static int dash_print_failed = 0x7f0c004b;
        public static int dash_print_report = 0x7f0c004c;
        public static int dash_print_today_report = 0x7f0c004d;
        public static int dash_printing = 0x7f0c004e;
        public static int dash_product_count = 0x7f0c004f;
        public static int dash_rebind_printer = 0x7f0c0050;
        public static int dash_today_profit = 0x7f0c0051;
        public static int dash_today_sales = 0x7f0c0052;
        public static int dash_top_item = 0x7f0c0053;
        public static int dash_top_products = 0x7f0c0054;
        public static int dash_total = 0x7f0c0055;
        public static int err_network = 0x7f0c0059;
        public static int err_request_failed = 0x7f0c005a;
        public static int err_request_failed_code = 0x7f0c005b;
        public static int err_sale_not_found = 0x7f0c005c;
        public static int err_sale_returned = 0x7f0c005d;
        public static int license_invalid = 0x7f0c0060;
        public static int license_invalid_response = 0x7f0c0061;
        public static int license_server_outdated = 0x7f0c0062;
        public static int locked_expires_at = 0x7f0c0063;
        public static int move_product_add = 0x7f0c009d;
        public static int move_restock = 0x7f0c009e;
        public static int move_return = 0x7f0c009f;
        public static int move_sale = 0x7f0c00a0;
        public static int move_stocktake = 0x7f0c00a1;
        public static int movement_type_adjust = 0x7f0c00a2;
        public static int movement_type_in = 0x7f0c00a3;
        public static int movement_type_out = 0x7f0c00a4;
        public static int movement_type_return = 0x7f0c00a5;
        public static int movement_type_sale = 0x7f0c00a6;
        public static int other_auto_search = 0x7f0c00a9;
        public static int other_bind_printer = 0x7f0c00aa;
        public static int other_bluetooth_permission_required = 0x7f0c00ab;
        public static int other_device_name_ip = 0x7f0c00ac;
        public static int other_edit_report_top = 0x7f0c00ad;
        public static int other_found_count = 0x7f0c00ae;
        public static int other_language = 0x7f0c00af;
        public static int other_logo_app = 0x7f0c00b0;
        public static int other_logo_change = 0x7f0c00b1;
        public static int other_logo_invert = 0x7f0c00b2;
        public static int other_logo_pick = 0x7f0c00b3;
        public static int other_logo_remove = 0x7f0c00b4;
        public static int other_logo_set = 0x7f0c00b5;
        public static int other_logo_size = 0x7f0c00b6;
        public static int other_logo_unset = 0x7f0c00b7;
        public static int other_not_found = 0x7f0c00b8;
        public static int other_or_manual_ip = 0x7f0c00b9;
        public static int other_printer = 0x7f0c00ba;
        public static int other_printer_drawer = 0x7f0c00bb;
        public static int other_printer_drawer_off = 0x7f0c00bc;
        public static int other_printer_drawer_on = 0x7f0c00bd;
        public static int other_printer_ip = 0x7f0c00be;
        public static int other_printer_logo = 0x7f0c00bf;
        public static int other_printer_paper = 0x7f0c00c0;
        public static int other_printer_port = 0x7f0c00c1;
        public static int other_printer_type_bluetooth = 0x7f0c00c2;
        public static int other_printer_type_network = 0x7f0c00c3;
        public static int other_printer_unset = 0x7f0c00c4;
        public static int other_report_top = 0x7f0c00c5;
        public static int other_report_top_label = 0x7f0c00c6;
        public static int other_rescan_confirm_text = 0x7f0c00c7;
        public static int other_rescan_confirm_title = 0x7f0c00c8;
        public static int other_searching = 0x7f0c00c9;
        public static int pm_card = 0x7f0c00ca;
        public static int pm_cash = 0x7f0c00cb;
        public static int pm_transfer = 0x7f0c00cc;
        public static int prod_no_match = 0x7f0c00cd;
        public static int quick_sale_amount = 0x7f0c00ce;
        public static int quick_sale_amount_invalid = 0x7f0c00cf;
        public static int quick_sale_host_only = 0x7f0c00d0;
        public static int quick_sale_limit = 0x7f0c00d1;
        public static int quick_sale_not_set = 0x7f0c00d2;
        public static int quick_sale_over_limit = 0x7f0c00d3;
        public static int quick_sale_title = 0x7f0c00d4;
        public static int restock_stock_line = 0x7f0c00d7;
        public static int sale_add_item = 0x7f0c00d8;
        public static int sale_add_payment = 0x7f0c00d9;
        public static int sale_amount = 0x7f0c00da;
        public static int sale_change = 0x7f0c00db;
        public static int sale_create_failed = 0x7f0c00dc;
        public static int sale_currency_bs = 0x7f0c00dd;
        public static int sale_currency_bs_short = 0x7f0c00de;
        public static int sale_currency_eur = 0x7f0c00df;
        public static int sale_currency_eur_short = 0x7f0c00e0;
        public static int sale_currency_usd = 0x7f0c00e1;
        public static int sale_currency_usd_short = 0x7f0c00e2;
        public static int sale_customer_hint = 0x7f0c00e3;
        public static int sale_customer_not_found = 0x7f0c00e4;
        public static int sale_customer_section = 0x7f0c00e5;
        public static int sale_dec = 0x7f0c00e6;
        public static int sale_detail_title = 0x7f0c00e7;
        public static int sale_empty = 0x7f0c00e8;
        public static int sale_empty_today = 0x7f0c00e9;
        public static int sale_enter_password = 0x7f0c00ea;
        public static int sale_foreign_paid = 0x7f0c00eb;
        public static int sale_inc = 0x7f0c00ec;
        public static int sale_items_title = 0x7f0c00ed;
        public static int sale_keep_adding = 0x7f0c00ee;
        public static int sale_more_customers = 0x7f0c00ef;
        public static int sale_new = 0x7f0c00f0;
        public static int sale_no_company_text = 0x7f0c00f1;
        public static int sale_no_customers = 0x7f0c00f2;
        public static int sale_no_match = 0x7f0c00f3;
        public static int sale_no_products = 0x7f0c00f4;
        public static int sale_note = 0x7f0c00f5;
        public static int sale_paid_short = 0x7f0c00f6;
        public static int sale_payment_method = 0x7f0c00f7;
        public static int sale_payment_section = 0x7f0c00f8;
        public static int sale_pick_at_least_one = 0x7f0c00f9;
        public static int sale_preview_failed = 0x7f0c00fa;
        public static int sale_preview_receipt = 0x7f0c00fb;
        public static int sale_price_missing = 0x7f0c00fc;
        public static int sale_print_receipt = 0x7f0c00fd;
        public static int sale_qty_label = 0x7f0c00fe;
        public static int sale_qty_over = 0x7f0c00ff;
        public static int sale_qty_title = 0x7f0c0100;
        public static int sale_receipt_preview = 0x7f0c0101;
        public static int sale_return = 0x7f0c0003;
        public static int sale_return_failed = 0x7f0c0102;
        public static int sale_returned = 0x7f0c0103;
        public static int sale_scan_hint = 0x7f0c0104;
        public static int sale_stock_short = 0x7f0c0105;
        public static int sale_terminal_label = 0x7f0c0106;
        public static int sale_terminal_main = 0x7f0c0107;
        public static int sale_ticket_currency = 0x7f0c0108;
        public static int sale_total = 0x7f0c0109;
        public static int sale_total_count = 0x7f0c010a;
        public static int tab_dashboard = 0x7f0c0113;
        public static int tab_other = 0x7f0c0114;
        public static int tab_sales = 0x7f0c0115;
        public static int tab_warehouse = 0x7f0c0116;
        public static int update_available = 0x7f0c011a;
        public static int update_check = 0x7f0c011b;
        public static int update_downloading = 0x7f0c011c;
        public static int update_failed = 0x7f0c011d;
        public static int update_later = 0x7f0c011e;
        public static int update_latest = 0x7f0c011f;
        public static int update_need_permission = 0x7f0c0120;
        public static int update_now = 0x7f0c0121;
        public static int update_retry = 0x7f0c0122;
        public static int ventas_add = 0x7f0c0123;
        public static int ventas_ask_connect = 0x7f0c0124;
        public static int ventas_cart = 0x7f0c0125;
        public static int ventas_checkout = 0x7f0c0126;
        public static int ventas_clear_cart = 0x7f0c0127;
        public static int ventas_connect_failed = 0x7f0c0000;
        public static int ventas_connect_failed_title = 0x7f0c0001;
        public static int ventas_connected = 0x7f0c0128;
        public static int ventas_iam = 0x7f0c0129;
        public static int ventas_login_expired = 0x7f0c012a;
        public static int ventas_login_hint = 0x7f0c012b;
        public static int ventas_lost = 0x7f0c012c;
        public static int ventas_my_sales = 0x7f0c012d;
        public static int ventas_no_sales = 0x7f0c012e;
        public static int ventas_pair_bad_qr = 0x7f0c012f;
        public static int ventas_pair_camera_needed = 0x7f0c0130;
        public static int ventas_pair_failed = 0x7f0c0131;
        public static int ventas_pair_hint = 0x7f0c0132;
        public static int ventas_pair_title = 0x7f0c0133;
        public static int ventas_pair_unreachable = 0x7f0c0134;
        public static int ventas_pairing = 0x7f0c0135;
        public static int ventas_products = 0x7f0c0136;
        public static int ventas_qty_title = 0x7f0c0137;
        public static int ventas_rejected = 0x7f0c0138;
        public static int ventas_rejected_notfound = 0x7f0c0139;
        public static int ventas_rejected_stock = 0x7f0c013a;
        public static int ventas_repair = 0x7f0c013b;
        public static int ventas_scan_hint = 0x7f0c013c;
        public static int ventas_scan_title = 0x7f0c013d;
        public static int ventas_sent = 0x7f0c013e;
        public static int ventas_stock = 0x7f0c013f;
        public static int ventas_stock_short_item = 0x7f0c0140;
        public static int ventas_total = 0x7f0c0141;
        public static int wh_empty = 0x7f0c0142;
        public static int wh_no_match = 0x7f0c0143;
        public static int wh_operator = 0x7f0c0144;
        public static int wh_title = 0x7f0c0145;
        public static int wh_type_all = 0x7f0c0146;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_ZdVentas = 0x7f0d010e;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f0f0000;

        private xml() {
        }
    }
}
