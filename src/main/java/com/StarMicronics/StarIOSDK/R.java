package com.StarMicronics.StarIOSDK;

public final class R {
    public static final class array {
        public static final int barcode1d_Font_ESCPOS = 2131558401;
        public static final int barcode1d_layout_ESCPOS = 2131558400;
        public static final int auto_connect_setting = 2131558402;
        public static final int security_settings = 2131558403;
        public static final int change_pin_code_description = 2131558404;
        public static final int auto_connect_settings = 2131558405;
        public static final int change_pin_code_settings = 2131558406;
        public static final int allow_alphabet_pin_code_settings = 2131558407;
    }

    public static final class drawable {

        public static final int staricon = 2130837782;
        public static final int pdf417 = 2130837753;
        public static final int posprinter = 2130837755;
        public static final int printer = 2130837758;
        public static final int code128 = 2130837645;
        public static final int code39 = 2130837646;
        public static final int code93 = 2130837647;
        public static final int icon = 2130837738;
        public static final int image1 = 2130837739;
        public static final int image2 = 2130837740;
        public static final int image3 = 2130837741;
        public static final int image4 = 2130837742;
        public static final int itf = 2130837745;
        public static final int qrcode = 2130837762;
    }

    public static final class id {
        public static final int webView_help = 2131361912;
        public static final int listView_barcodeList = 2131361911;
        public static final int button_help = 2131361909;
        public static final int spinner_Font_barcode1d = 2131361908;
        public static final int textView_Font = 2131361907;
        public static final int spinner_layout_code39 = 2131361906;
        public static final int textView4 = 2131361905;
        public static final int spinner_Narrow_Wide = 2131361904;
        public static final int textView_barcodeDots = 2131361903;
        public static final int editText_Height = 2131361902;
        public static final int textView2 = 2131361901;
        public static final int editText_BarcodeData = 2131361900;
        public static final int textView1 = 2131361899;
        public static final int imageView1 = 2131361898;
        public static final int listView_settings = 2131361896;
        public static final int button_done = 2131361897;
        public static final int button_FullCut_andFeed = 2131361991;
        public static final int button_Cut = 2131361993;
        public static final int button_PartialCut = 2131361990;
        public static final int button_FullCut = 2131361989;

        public static final int AboutRasterModeTextView = 2131361975;
        public static final int button_RasterMode = 2131361974;

        public static final int AboutLineModeTextView = 2131361973;
        public static final int button_LineMode = 2131361972;
        public static final int TableLayout1 = 2131361970;

        public static final int button1 = 2131361910;

        public static final int button_Cut_andFeed = 2131361994;
        public static final int button_PartialCut_andFeed = 2131361992;

        public static final int spinner_printerType = 2131362018;

        public static final int imageView_PDFImage = 2131362351;

        public static final int textView_portName = 2131362013;
        public static final int editText_PortName = 2131362014;

        public static final int spinner_Font = 2131362415;

        public static final int imageView_Image = 2131362413;

        public static final int scrollView1 = 2131362029;
        public static final int ScrollView = 2131362153;
        public static final int button_OpenCashDrawer = 2131362036;
        public static final int button_OpenCashDrawer2 = 2131362037;
        public static final int button_BluetoothSetting = 2131362177;
        public static final int button_MSR = 2131362176;
        public static final int button_ImagePrinting = 2131362175;
        public static final int button_RasterPrinting = 2131362174;
        public static final int button_KanjiTextFormating = 2131362173;
        public static final int button_TextFormating = 2131362172;
        public static final int button_BarCodes2D = 2131362171;
        public static final int button_Barcodes1D = 2131362170;
        public static final int button_GetFirmwareInfo = 2131362169;

        public static final int button_SimplifiedChinese = 2131362160;

        public static final int button_English = 2131362156;
        public static final int text_SBCS = 2131362154;
        public static final int text_Raster_Description = 2131362155;
        public static final int text_DBSC = 2131362157;
        public static final int text_DBSC_Description = 2131362158;
        public static final int button_Japanese = 2131362159;

        public static final int radioGroup1 = 2131362131;
        public static final int relativeLayout1 = 2131362130;
        public static final int checkBox_UpsideDown = 2131362139;
        public static final int checkBox_Upperline = 2131362138;
        public static final int checkBox_Emphasized = 2131362137;
        public static final int checkBox_TwoColor = 2131362136;
        public static final int checkBox_InvertColor = 2131362135;
        public static final int checkBox_Underline = 2131362134;

        public static final int radio_JIS = 2131362133;
        public static final int radio_ShiftJIS = 2131362132;

        public static final int spinner_Width = 2131362145;
        public static final int spinner_Height = 2131362143;

        public static final int textView_Height = 2131362142;
        public static final int checkBox_Height = 2131362140;
        public static final int textView_Width = 2131362144;
        public static final int checkBox_Width = 2131362141;
        public static final int textView_LeftMargin = 2131362146;
        public static final int editText_LeftMargin = 2131362147;
        public static final int textView_TextToPrint = 2131362150;
        public static final int editText_TextToPrint = 2131362151;
        public static final int textView_Alignment = 2131362148;
        public static final int spinner_Alignment = 2131362149;
        public static final int button_printText = 2131362152;
        public static final int textView_Help = 2131362071;
        public static final int checkbox_underline = 2131362207;
        public static final int checkbox_invertcolor = 2131362210;
        public static final int checkbox_emphasized = 2131362208;
        public static final int textview_leftmargin = 2131362215;
        public static final int edittext_leftmargin = 2131362216;
        public static final int chechbox_upsidedown = 2131362209;
        public static final int textview_height = 2131362211;
        public static final int spinner_height = 2131362212;
        public static final int textview_width = 2131362213;
        public static final int spinner_width = 2131362214;
        public static final int textview_alignment = 2131362217;
        public static final int spinner_alignment = 2131362218;
        public static final int button_print = 2131362206;
        public static final int textView_ColumnNumber = 2131362219;
        public static final int spinner_ColumnNumber = 2131362220;
        public static final int textView_SecurityLevel = 2131362221;
        public static final int spinner_SecurityLevel = 2131362222;
        public static final int spinner_ratio = 2131362224;
        public static final int textView_ratio = 2131362223;

        public static final int textView_Barcode_Data = 2131362225;
        public static final int editText_Barcode_Data = 2131362226;

        public static final int button_printBarcode = 2131362227;
        public static final int imageView_qrcode = 2131362228;

        public static final int textView_CorrectionLevel = 2131362229;
        public static final int spinner_CorrectionLevel = 2131362230;
        public static final int spinner_qrcode_size = 2131362232;
        public static final int textView_qrcode_size = 2131362231;
        public static final int textView_module_size = 2131362233;
        public static final int spinner_module_size = 2131362234;
        public static final int textView_qrcode_data = 2131362235;
        public static final int editText_qrcode_data = 2131362236;
        public static final int button_Print_QRCode = 2131362435;
        public static final int textView_printerType = 2131362017;

        public static final int spinner_bluetooth_communication_type = 2131362020;
        public static final int textView3 = 2131362019;


        public static final int spinner_bluetooth_connectRetry_type = 2131362023;
        public static final int textView3_0 = 2131362022;

        public static final int spinner_tcp_port_number = 2131362021;
        public static final int editText_DrawerPortName = 2131362025;
        public static final int textView_drawerPortName = 2131362024;
        public static final int button_drawer_port_name_discoverly = 2131362026;
        public static final int spinner_displayInputPassword = 2131362028;
        public static final int textView_displayInputPassword = 2131362027;
        public static final int button_GetStatus = 2131362031;
        public static final int button_GetCashDrawerFirmwareInfo = 2131362032;
        public static final int button_GetCashDrawerdipswInfo = 2131362033;
        public static final int button_GetCashDrawerStatus = 2131362034;
        public static final int button_SampleReceipt = 2131362035;
        public static final int button_CashDrawerBluetoothSettings = 2131362038;
        public static final int TextView01 = 2131361971;
        public static final int tableRow1 = 2131362401;
        public static final int button_printertype_POSPrinter = 2131362400;
        public static final int TableLayout2 = 2131362399;
        public static final int button_printertype_ImpactDotPrinter = 2131362402;
        public static final int tableRow2 = 2131362403;
        public static final int button_printertype_MobilePrinter = 2131362404;
        public static final int tableRow3 = 2131362405;
        public static final int button_printertype_CashDrawer = 2131362406;
        public static final int tableRow4 = 2131362407;
        public static final int tableRow5 = 2131362416;
        public static final int spinner_SensorActive = 2131362168;
        public static final int linearLayout1 = 2131362200;
        public static final int imageView_CodeView39 = 2131362201;
        public static final int barcode_Type = 2131362202;
        public static final int spinner_barcodeType = 2131362203;

        public static final int LinearLayout1 = 2131362030;
        public static final int textView_barcodeData = 2131362204;
        public static final int editText_barcodeData = 2131362205;

        public static final int tableRow6 = 2131362422;
        public static final int button_Help = 2131362015;
        public static final int textView_ImagePrint = 2131362408;
        public static final int tableRow7 = 2131362425;
        public static final int button_port_name_discoverly = 2131362016;
        public static final int tableRow8 = 2131362419;
        public static final int textView_paper_width = 2131362410;

        public static final int textView_paperWidth = 2131362421;

        public static final int spinner_paper_width = 2131362411;
        public static final int checkbox_bitImage_CompressAPI = 2131362412;
        public static final int checkbox_pageMode = 2131362424;

        public static final int checkbox_bitImage_pageMode = 2131362414;
        public static final int spinner_paperwidth = 2131362420;
        public static final int checkbox_CompressAPI = 2131362423;
        public static final int spinner_Image = 2131362409;
        public static final int checkbox_bold = 2131362417;
        public static final int checkbox_italics = 2131362418;
        public static final int checkBox_ShashedZero = 2131362570;
        public static final int spinner_SecurityLevel1 = 2131362361;
        public static final int editText_pdf417_barcodeData = 2131362362;
        public static final int button_Print_PDF417 = 2131362363;

        public static final int linearLayout_main = 2131362072;
        public static final int textView_securityLevel = 2131362360;
        public static final int textView_AspectRatio = 2131362355;
        public static final int spinner_AspectRatio = 2131362357;
        public static final int textView_Model = 2131362356;
        public static final int textView_XDirection = 2131362358;
        public static final int spinner_XDirection = 2131362359;
        public static final int textView_BarcodeSize = 2131362352;
        public static final int spinner_BarcodeSize = 2131362353;
        public static final int editText_Width = 2131362354;

        public static final int listView_security = 2131362364;

        public static final int spinner_Model = 2131362430;
        public static final int spinner_CellSize = 2131362432;
        public static final int textView_Cell_Size = 2131362431;
        public static final int textView_BarCode = 2131362433;

        public static final int editText_QRCodeData = 2131362434;

        public static final int textView_Size = 2131362426;
        public static final int editText_TextSize = 2131362427;
    }

    public static final class layout {
        public static final int helpmessage = 2130903107;
        public static final int pincode_setting_activity = 2130903158;
        public static final int activity_setting = 2130903065;
        public static final int help = 2130903106;
        public static final int main = 2130903127;
        public static final int cutdotprinter = 2130903093;
        public static final int cut = 2130903092;

        public static final int dkaircash = 2130903101;
        public static final int printertype = 2130903165;
        public static final int printingimage = 2130903166;
        public static final int printingtextasimage = 2130903167;
        public static final int language = 2130903122;
        public static final int simplifiedchinesetextformating = 2130903194;
        public static final int traditionalchinesetextformating = 2130903210;
        public static final int textformating = 2130903204;
        public static final int kanjitextformating = 2130903121;
        public static final int barcode = 2130903066;
        public static final int qrcode = 2130903170;
        public static final int pft417code = 2130903157;
        public static final int commandtype = 2130903088;
        public static final int bluetoothsettinghelp = 2130903068;
        public static final int barcodeselector = 2130903067;
        public static final int mini_textformating = 2130903138;
        public static final int mini_qrcode = 2130903137;
        public static final int mini_pdf417code = 2130903136;
        public static final int mini_kanjitextformating = 2130903135;
        public static final int mini_barcode = 2130903134;
    }

    public static final class string {
        public static final int app_name = 2131427342;
        public static final int hello = 2131427341;
        public static final int PortName_Label = 2131427343;
        public static final int PortSettings_Label = 2131427344;

        public static final int cannot_communicate_message = 2131427531;
        public static final int do_not_update = 2131427532;
        public static final int complete = 2131427535;
        public static final int complete_description = 2131427536;
        public static final int update = 2131427530;
        public static final int update_confirmation_message = 2131427529;
        public static final int pincode_character_number_error = 2131427534;

        public static final int device_name = 2131427520;
        public static final int device_name_description = 2131427526;
        public static final int iOS_port_name = 2131427521;
        public static final int auto_connect = 2131427522;

        public static final int Bluetooth = 2131427551;
        public static final int Disable = 2131427552;
        public static final int Enable = 2131427553;
        public static final int LAN = 2131427550;
        public static final int DHCP_timeout_20seconds = 2131427554;
        public static final int DHCP_timeout_No_timeout = 2131427555;
        public static final int Drawer_polarity_High_Open = 2131427556;
        public static final int Drawer_polarity_Low_Open = 2131427557;

        public static final int rasterdata = 2131427404;
        public static final int escposModeHelpMessage = 2131427351;
        public static final int help = 2131427525;
        public static final int phone = 2131427401;
        public static final int error = 2131427402;

        public static final int print_text_string = 2131427403;

        public static final int kana_escpos = 2131427405;

        public static final int ItemInfo_3inch_escpos = 2131427406;
        public static final int sub_3inch_escpos = 2131427407;
        public static final int tax_3inch_escpos = 2131427408;
        public static final int total_3inch_escpos = 2131427409;
        public static final int ItemInfo_4inch_escpos = 2131427410;
        public static final int sub_4inch_escpos = 2131427411;
        public static final int tax_4inch_escpos = 2131427412;
        public static final int total_4inch_escpos = 2131427413;

        public static final int title_company_name_chs = 2131427414;
        public static final int title_receipt_name_chs = 2131427415;
        public static final int address_chs = 2131427416;
        public static final int phone_chs = 2131427417;
        public static final int Fixed = 2131427549;

        public static final int cardnumber_3inch_line_chs = 2131427422;
        public static final int findforeclosure_3inch_line_chs = 2131427421;
        public static final int cash_3inch_line_chs = 2131427420;
        public static final int total_3inch_line_chs = 2131427419;
        public static final int ItemInfo_3inch_line_chs = 2131427418;
        public static final int cardbalance_3inch_line_chs = 2131427423;
        public static final int machinenumber_3inch_line_chs = 2131427424;
        public static final int receiptinfo_3inch_line_chs = 2131427425;
        public static final int cashier_3inch_line_chs = 2131427426;
        public static final int ItemInfo_4inch_line_chs = 2131427427;
        public static final int total_4inch_line_chs = 2131427428;
        public static final int cash_4inch_line_chs = 2131427429;
        public static final int findforeclosure_4inch_line_chs = 2131427430;
        public static final int cardnumber_4inch_line_chs = 2131427431;
        public static final int cardbalance_4inch_line_chs = 2131427432;
        public static final int machinenumber_4inch_line_chs = 2131427433;
        public static final int receiptinfo_4inch_line_chs = 2131427434;
        public static final int cashier_4inch_line_chs = 2131427435;
        public static final int title_receipt_name_raster_3inch_chs = 2131427437;
        public static final int title_company_name_raster_3inch_chs = 2131427436;
        public static final int ItemInfo_3inch_raster_chs = 2131427438;
        public static final int total_3inch_raster_chs = 2131427439;
        public static final int cash_3inch_raster_chs = 2131427440;
        public static final int findforeclosure_3inch_raster_chs = 2131427441;
        public static final int cardnumber_3inch_raster_chs = 2131427442;
        public static final int cardbalance_3inch_raster_chs = 2131427443;
        public static final int machinenumber_3inch_raster_chs = 2131427444;
        public static final int receiptinfo_3inch_raster_chs = 2131427445;
        public static final int cashier_3inch_raster_chs = 2131427446;

        public static final int title_company_name_raster_4inch_chs = 2131427447;
        public static final int title_receipt_name_raster_4inch_chs = 2131427448;
        public static final int address_4inch_raster_chs = 2131427449;
        public static final int cashier_4inch_raster_chs = 2131427458;
        public static final int receiptinfo_4inch_raster_chs = 2131427457;
        public static final int machinenumber_4inch_raster_chs = 2131427456;
        public static final int cardbalance_4inch_raster_chs = 2131427455;
        public static final int cardnumber_4inch_raster_chs = 2131427454;
        public static final int findforeclosure_4inch_raster_chs = 2131427453;
        public static final int cash_4inch_raster_chs = 2131427452;
        public static final int total_4inch_raster_chs = 2131427451;
        public static final int ItemInfo_4inch_raster_chs = 2131427450;

        public static final int ItemInfo_3inch_dot_line_chs = 2131427459;
        public static final int title_company_name_cht = 2131427460;
        public static final int title_receipt_name_cht = 2131427461;
        public static final int cht_103 = 2131427462;
        public static final int ev_99999999_cht = 2131427463;
        public static final int date_cht = 2131427464;
        public static final int random_code_cht = 2131427465;
        public static final int seller_cht = 2131427466;
        public static final int Item_list_cht = 2131427467;
        public static final int Item_list_Number_cht = 2131427468;
        public static final int Sales_schedules_cht = 2131427469;
        public static final int date_2_cht = 2131427470;

        public static final int ItemInfo_3inch_line_cht = 2131427471;
        public static final int sub_3inch_line_cht = 2131427472;
        public static final int total_3inch_line_cht = 2131427473;

        public static final int cash_3inch_line_cht = 2131427474;
        public static final int change_3inch_line_cht = 2131427475;
        public static final int Invoice_3inch_line_cht = 2131427476;
        public static final int date_3_cht = 2131427477;
        public static final int info_cht = 2131427478;
        public static final int info_number_cht = 2131427479;
        public static final int title_company_name_raster_3inch_cht = 2131427480;
        public static final int title_receipt_name_raster_3inch_cht = 2131427481;
        public static final int cht_103_raster_3inch_cht = 2131427482;
        public static final int ev_99999999_raster_3inch_cht = 2131427483;
        public static final int date_raster_3inch_cht = 2131427484;
        public static final int random_code_raster_3inch_cht = 2131427485;
        public static final int seller_raster_3inch_cht = 2131427486;
        public static final int Item_list_raster_3inch_cht = 2131427487;
        public static final int Item_list_Number_raster_3inch_cht = 2131427488;
        public static final int Sales_schedules_raster_3inch_cht = 2131427489;
        public static final int date_2_raster_3inch_cht = 2131427490;
        public static final int ItemInfo_raster_3inch_cht = 2131427491;
        public static final int sub_raster_3inch_cht = 2131427492;
        public static final int total_raster_3inch_cht = 2131427493;
        public static final int cash_raster_3inch_cht = 2131427494;
        public static final int change_raster_3inch_cht = 2131427495;
        public static final int Invoice_raster_3inch_cht = 2131427496;
        public static final int date_3_raster_3inch_cht = 2131427497;
        public static final int info_raster_3inch_cht = 2131427498;
        public static final int info_number_raster_3inch_cht = 2131427499;
        public static final int title_company_name_raster_4inch_cht = 2131427500;
        public static final int title_receipt_name_raster_4inch_cht = 2131427501;
        public static final int cht_103_raster_4inch_cht = 2131427502;
        public static final int ev_99999999_raster_4inch_cht = 2131427503;
        public static final int date_raster_4inch_cht = 2131427504;
        public static final int random_code_raster_4inch_cht = 2131427505;
        public static final int seller_raster_4inch_cht = 2131427506;
        public static final int Item_list_raster_4inch_cht = 2131427507;
        public static final int Item_list_Number_raster_4inch_cht = 2131427508;
        public static final int Sales_schedules_raster_4inch_cht = 2131427509;
        public static final int date_2_raster_4inch_cht = 2131427510;
        public static final int ItemInfo_raster_4inch_cht = 2131427511;
        public static final int sub_raster_4inch_cht = 2131427512;
        public static final int total_raster_4inch_cht = 2131427513;
        public static final int cash_raster_4inch_cht = 2131427514;
        public static final int change_raster_4inch_cht = 2131427515;
        public static final int Invoice_raster_4inch_cht = 2131427516;
        public static final int date_3_raster_4inch_cht = 2131427517;
        public static final int info_raster_4inch_cht = 2131427518;
        public static final int info_number_raster_4inch_cht = 2131427519;

        public static final int ItemInfo_2inch_mobile = 2131427389;
        public static final int ItemInfo_3inch_mobile = 2131427393;
        public static final int ItemInfo_4inch_mobile = 2131427397;
        public static final int personalInfo = 2131427388;
        public static final int sub_2inch_mobile = 2131427390;
        public static final int sub_3inch_mobile = 2131427394;
        public static final int sub_4inch_mobile = 2131427398;
        public static final int tax_2inch_mobile = 2131427391;
        public static final int tax_3inch_mobile = 2131427395;
        public static final int tax_4inch_mobile = 2131427399;
        public static final int total_2inch_mobile = 2131427392;
        public static final int total_3inch_mobile = 2131427396;
        public static final int total_4inch_mobile = 2131427400;

        public static final int ItemInfo_3inch_raster = 2131427380;
        public static final int sub_3inch_raster = 2131427381;
        public static final int tax_3inch_raster = 2131427382;
        public static final int total_3inch_raster = 2131427383;
        public static final int ItemInfo_4inch_raster = 2131427384;
        public static final int sub_4inch_raster = 2131427385;
        public static final int tax_4inch_raster = 2131427386;
        public static final int total_4inch_raster = 2131427387;
        public static final int title_company_name_raster_3inch = 2131427354;
        public static final int title_company_name_raster_4inch = 2131427356;
        public static final int title_receipt_name_raster_3inch = 2131427355;
        public static final int title_receipt_name_raster_4inch = 2131427357;

        public static final int ItemInfo_3inch_dot_line = 2131427372;
        public static final int ItemInfo_3inch_line = 2131427368;
        public static final int ItemInfo_4inch_line = 2131427376;
        public static final int kana_dot_line = 2131427366;
        public static final int kana_line = 2131427365;
        public static final int kana_raster = 2131427367;
        public static final int sub_3inch_dot_line = 2131427373;
        public static final int sub_3inch_line = 2131427369;
        public static final int sub_4inch_line = 2131427377;
        public static final int tax_3inch_dot_line = 2131427374;
        public static final int tax_3inch_line = 2131427370;
        public static final int tax_4inch_line = 2131427378;
        public static final int total_3inch_dot_line = 2131427375;
        public static final int total_3inch_line = 2131427371;
        public static final int total_4inch_line = 2131427379;
        public static final int printArea2inch = 2131427345;
        public static final int printArea3inch = 2131427346;
        public static final int printArea4inch = 2131427347;
        public static final int rasterModeHelpMessage = 2131427350;
        public static final int lineModeforImpactDotMatrixHelpMessage = 2131427349;
        public static final int lineModeHelpMessage = 2131427348;
        public static final int month = 2131427359;
        public static final int day = 2131427360;
        public static final int hour = 2131427361;
        public static final int min = 2131427362;
        public static final int year = 2131427358;
        public static final int date = 2131427363;
        public static final int kana = 2131427364;
        public static final int title_company_name = 2131427352;
        public static final int title_receipt_name = 2131427353;
        public static final int security = 2131427523;

        public static final int allow_alphabet_pin_code = 2131427533;
        public static final int change_pin_code = 2131427524;
        public static final int done = 2131427527;
        public static final int dipsw1_1_description = 2131427542;
        public static final int dipsw1_3_description = 2131427543;
        public static final int dipsw1_4_description = 2131427544;
        public static final int dipsw1_5_description = 2131427545;

        public static final int dipsw2_3_description = 2131427546;
        public static final int dipsw2_8_description = 2131427547;
        public static final int dipsw_Reserved = 2131427548;
        public static final int Confirmation = 2131427538;
        public static final int SecuritySettingAlert = 2131427539;
        public static final int AutoConnectionAlert = 2131427540;
        public static final int AutoConnectionUseSSP = 2131427541;
        public static final int bluetooth_interface_only = 2131427537;
        public static final int cancel = 2131427528;
    }

    public static final class xml {
        public static final int device_filter = 2131034112;
    }
}
