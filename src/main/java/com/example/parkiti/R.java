package com.example.parkiti;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int app_icon_transparent = 2131034141;

    public static int black = 2131034146;

    public static int parkiti_accent = 2131035041;

    public static int parkiti_background = 2131035042;

    public static int parkiti_danger = 2131035043;

    public static int parkiti_line = 2131035044;

    public static int parkiti_login_background = 2131035045;

    public static int parkiti_login_card = 2131035046;

    public static int parkiti_login_field = 2131035047;

    public static int parkiti_login_field_stroke = 2131035048;

    public static int parkiti_login_muted = 2131035049;

    public static int parkiti_login_role_selected = 2131035050;

    public static int parkiti_primary = 2131035051;

    public static int parkiti_primary_dark = 2131035052;

    public static int parkiti_secondary = 2131035053;

    public static int parkiti_success = 2131035054;

    public static int parkiti_surface = 2131035055;

    public static int parkiti_surface_soft = 2131035056;

    public static int parkiti_text = 2131035057;

    public static int parkiti_text_muted = 2131035058;

    public static int parkiti_warning = 2131035059;

    public static int white = 2131035082;
  }

  public static final class drawable {
    private drawable() {}

    public static int app_icon_background = 2131165304;

    public static int app_icon_full = 2131165305;

    public static int app_icon_legacy = 2131165306;

    public static int app_icon_mark = 2131165307;

    public static int app_icon_parky = 2131165308;

    public static int bg_chip_accent = 2131165311;

    public static int bg_chip_light = 2131165312;

    public static int bg_chip_primary = 2131165313;

    public static int bg_counter = 2131165314;

    public static int bg_form_field = 2131165315;

    public static int bg_guardian_metric = 2131165316;

    public static int bg_header = 2131165317;

    public static int bg_info_tile = 2131165318;

    public static int bg_map_frame = 2131165319;

    public static int bg_map_overlay = 2131165320;

    public static int bg_search = 2131165321;

    public static int bg_status_open = 2131165322;

    public static int bg_status_review = 2131165323;

    public static int bg_surface_panel = 2131165324;

    public static int ic_bell = 2131165339;

    public static int ic_car = 2131165346;

    public static int ic_card = 2131165347;

    public static int ic_cash = 2131165348;

    public static int ic_check = 2131165349;

    public static int ic_close = 2131165352;

    public static int ic_launcher_background = 2131165356;

    public static int ic_launcher_foreground = 2131165357;

    public static int ic_map = 2131165361;

    public static int ic_minus = 2131165362;

    public static int ic_navigation = 2131165368;

    public static int ic_parking = 2131165369;

    public static int ic_phone = 2131165370;

    public static int ic_plus = 2131165371;

    public static int ic_refresh = 2131165372;

    public static int ic_search = 2131165373;

    public static int ic_volume_off = 2131165375;

    public static int ic_volume_up = 2131165376;

    public static int illustration_city_map = 2131165377;

    public static int parkiti_logo = 2131165470;

    public static int parkiti_logo_login = 2131165471;

    public static int payment_qr = 2131165472;

    public static int ticket_qr = 2131165474;
  }

  public static final class id {
    private id() {}

    public static int alternativeRoutesContainer = 2131230796;

    public static int alternativeRoutesScroll = 2131230797;

    public static int authForm = 2131230806;

    public static int authScroll = 2131230807;

    public static int authSwitchRow = 2131230808;

    public static int bankTransferDetails = 2131230816;

    public static int bankTransferSummary = 2131230817;

    public static int bookingDurationInputLayout = 2131230824;

    public static int bookingTypeToggleGroup = 2131230825;

    public static int buttonAddParking = 2131230831;

    public static int buttonBankTransferPayment = 2131230832;

    public static int buttonBookingDate = 2131230833;

    public static int buttonBookingLater = 2131230834;

    public static int buttonBookingNow = 2131230835;

    public static int buttonBookingTime = 2131230836;

    public static int buttonCashPayment = 2131230837;

    public static int buttonCloseDirections = 2131230838;

    public static int buttonClosePayment = 2131230839;

    public static int buttonCloseRecharge = 2131230840;

    public static int buttonCloseTicket = 2131230841;

    public static int buttonConfirmPayment = 2131230842;

    public static int buttonConfirmRecharge = 2131230843;

    public static int buttonDecreasePlaces = 2131230844;

    public static int buttonDriverLogout = 2131230845;

    public static int buttonDriverPlacesTab = 2131230846;

    public static int buttonDriverReservationsTab = 2131230847;

    public static int buttonFollowLocation = 2131230848;

    public static int buttonGuardianCalendarNext = 2131230849;

    public static int buttonGuardianCalendarPrevious = 2131230850;

    public static int buttonGuardianIdBack = 2131230851;

    public static int buttonGuardianIdFront = 2131230852;

    public static int buttonGuardianLogout = 2131230853;

    public static int buttonIncreasePlaces = 2131230854;

    public static int buttonLanguage = 2131230855;

    public static int buttonLoginPhone = 2131230856;

    public static int buttonNearestDirections = 2131230857;

    public static int buttonNotifications = 2131230858;

    public static int buttonOpenRecharge = 2131230859;

    public static int buttonPickParkingPhotos = 2131230861;

    public static int buttonRecharge100 = 2131230862;

    public static int buttonRecharge20 = 2131230863;

    public static int buttonRecharge200 = 2131230864;

    public static int buttonRecharge50 = 2131230865;

    public static int buttonRefreshGuardianReservations = 2131230866;

    public static int buttonRefreshReservations = 2131230867;

    public static int buttonReroute = 2131230868;

    public static int buttonSaveParking = 2131230869;

    public static int buttonScanTicket = 2131230870;

    public static int buttonShowSteps = 2131230871;

    public static int buttonTicketDirections = 2131230872;

    public static int buttonUseCurrentLocation = 2131230873;

    public static int buttonVehicleEntry = 2131230874;

    public static int buttonVehicleExit = 2131230875;

    public static int buttonVoiceGuidance = 2131230876;

    public static int cardDriverMode = 2131230879;

    public static int cardGuardianMode = 2131230880;

    public static int cashPaymentContent = 2131230882;

    public static int checkParkingCash = 2131230890;

    public static int checkParkingOnline = 2131230891;

    public static int directionsProgress = 2131230933;

    public static int directionsRoot = 2131230934;

    public static int directionsTopBar = 2131230935;

    public static int driverMapPreview = 2131230949;

    public static int driverReservationsPanel = 2131230950;

    public static int driverSearchBar = 2131230951;

    public static int driverTabs = 2131230952;

    public static int editBookingDuration = 2131230959;

    public static int editEmail = 2131230960;

    public static int editFullName = 2131230961;

    public static int editParkingAddress = 2131230962;

    public static int editParkingCapacity = 2131230963;

    public static int editParkingDescription = 2131230964;

    public static int editParkingHours = 2131230965;

    public static int editParkingName = 2131230966;

    public static int editParkingPhone = 2131230967;

    public static int editParkingPrice = 2131230968;

    public static int editParkingSearch = 2131230969;

    public static int editPassword = 2131230970;

    public static int editPhoneNumber = 2131230971;

    public static int emailInputLayout = 2131230975;

    public static int emailLabel = 2131230976;

    public static int filterCheapest = 2131230992;

    public static int filterNearest = 2131230993;

    public static int filterOpenNow = 2131230994;

    public static int filterPayment = 2131230995;

    public static int fullNameInputLayout = 2131231007;

    public static int fullNameLabel = 2131231008;

    public static int guardianDefaultParkingPanel = 2131231018;

    public static int guardianIdentityDocuments = 2131231019;

    public static int guardianParkingList = 2131231020;

    public static int guardianReservationsCalendar = 2131231021;

    public static int guardianReservationsList = 2131231022;

    public static int imageAuthLogo = 2131231037;

    public static int imageTicketQr = 2131231038;

    public static int loginPanel = 2131231061;

    public static int mainContent = 2131231063;

    public static int mainHeader = 2131231064;

    public static int nativeRouteDetails = 2131231123;

    public static int nativeRoutePanel = 2131231124;

    public static int nativeRouteParkingName = 2131231125;

    public static int nativeRouteStatus = 2131231126;

    public static int nextInstructionDistance = 2131231140;

    public static int nextInstructionIcon = 2131231141;

    public static int nextInstructionPanel = 2131231142;

    public static int nextInstructionText = 2131231143;

    public static int panelDriver = 2131231175;

    public static int panelGuardian = 2131231176;

    public static int parkingFormPanel = 2131231182;

    public static int parkingFormTitle = 2131231183;

    public static int parkingListContainer = 2131231184;

    public static int parkingPhotosPreview = 2131231185;

    public static int parkingPhotosScroll = 2131231186;

    public static int parkyMapView = 2131231187;

    public static int passwordInputLayout = 2131231188;

    public static int passwordLabel = 2131231189;

    public static int paymentMethodToggleGroup = 2131231193;

    public static int paymentPanel = 2131231194;

    public static int phoneInputLayout = 2131231197;

    public static int phoneLabel = 2131231198;

    public static int prebookingSchedulePanel = 2131231202;

    public static int rechargeAmountToggleGroup = 2131231208;

    public static int rechargeBankTransferContent = 2131231209;

    public static int rechargePanel = 2131231210;

    public static int reservationsList = 2131231213;

    public static int roleSelection = 2131231220;

    public static int switchParkingOpen = 2131231285;

    public static int textAuthSubtitle = 2131231302;

    public static int textAuthTitle = 2131231303;

    public static int textAvailablePlaces = 2131231304;

    public static int textBankTransferAmount = 2131231305;

    public static int textBankTransferParkingName = 2131231306;

    public static int textCashPaymentAmount = 2131231307;

    public static int textCashPaymentParkingName = 2131231308;

    public static int textDriverRoleSubtitle = 2131231309;

    public static int textDriverRoleTitle = 2131231310;

    public static int textDriverSearchTitle = 2131231311;

    public static int textForgotPassword = 2131231313;

    public static int textGuardEntriesToday = 2131231314;

    public static int textGuardExitsToday = 2131231315;

    public static int textGuardRevenueToday = 2131231316;

    public static int textGuardianAiInsights = 2131231317;

    public static int textGuardianCalendarMonth = 2131231318;

    public static int textGuardianCalendarSelectedDate = 2131231319;

    public static int textGuardianGreeting = 2131231320;

    public static int textGuardianLastUpdate = 2131231321;

    public static int textGuardianParkingLabel = 2131231322;

    public static int textGuardianPrice = 2131231323;

    public static int textGuardianReservationsState = 2131231324;

    public static int textGuardianRoleSubtitle = 2131231325;

    public static int textGuardianRoleTitle = 2131231326;

    public static int textGuardianStatus = 2131231327;

    public static int textNearestParkingName = 2131231328;

    public static int textOccupancy = 2131231329;

    public static int textParkingCoordinates = 2131231330;

    public static int textParkingPhotosStatus = 2131231331;

    public static int textParkingResultsMessage = 2131231332;

    public static int textParkingResultsTitle = 2131231333;

    public static int textPrebookingSummary = 2131231334;

    public static int textRechargeCurrentBalance = 2131231335;

    public static int textReservationsState = 2131231336;

    public static int textSwitchToLogin = 2131231340;

    public static int textTicketAddress = 2131231341;

    public static int textTicketAmount = 2131231342;

    public static int textTicketCapacity = 2131231343;

    public static int textTicketCashExpiry = 2131231344;

    public static int textTicketDuration = 2131231345;

    public static int textTicketEntryStatus = 2131231346;

    public static int textTicketHours = 2131231347;

    public static int textTicketIssuedAt = 2131231348;

    public static int textTicketNumber = 2131231349;

    public static int textTicketParkingName = 2131231350;

    public static int textTicketPaymentStatus = 2131231351;

    public static int textTicketScheduledArrival = 2131231352;

    public static int textWalletBalance = 2131231354;

    public static int ticketPanel = 2131231364;
  }

  public static final class layout {
    private layout() {}

    public static int activity_directions = 2131427356;

    public static int activity_main = 2131427357;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;

    public static int ic_parky_launcher = 2131558402;
  }

  public static final class plurals {
    private plurals() {}

    public static int parking_results_available = 2131623937;

    public static int parking_results_found = 2131623938;
  }

  public static final class raw {
    private raw() {}

    public static int parkiti_map_style = 2131689472;
  }

  public static final class string {
    private string() {}

    public static int already_have_account = 2131755035;

    public static int app_name = 2131755037;

    public static int arrival_confirmation_failed = 2131755040;

    public static int arrival_ticket_id_missing = 2131755041;

    public static int arrived = 2131755042;

    public static int auth_create_account = 2131755043;

    public static int auth_create_subtitle = 2131755044;

    public static int auth_email_verification_required_server = 2131755045;

    public static int auth_login = 2131755046;

    public static int auth_login_subtitle = 2131755047;

    public static int auto_reroute = 2131755048;

    public static int auto_reroute_detail = 2131755049;

    public static int cancel = 2131755062;

    public static int choose_language = 2131755066;

    public static int close_directions = 2131755068;

    public static int conjunction_and = 2131755069;

    public static int create_my_account = 2131755070;

    public static int directions = 2131755072;

    public static int edit_my_rating = 2131755073;

    public static int email_or_phone_required = 2131755074;

    public static int email_required = 2131755075;

    public static int en_route_to = 2131755076;

    public static int enable_location_for_route = 2131755077;

    public static int find_parking_title = 2131755083;

    public static int follow_location = 2131755084;

    public static int forgot_password = 2131755085;

    public static int full_name_required = 2131755086;

    public static int in_distance = 2131755089;

    public static int kilometers_speech = 2131755091;

    public static int language_arabic = 2131755092;

    public static int language_english = 2131755093;

    public static int language_french = 2131755094;

    public static int language_short_ar = 2131755095;

    public static int language_short_en = 2131755096;

    public static int language_short_fr = 2131755097;

    public static int login_or_create = 2131755107;

    public static int logout = 2131755108;

    public static int meters_speech = 2131755155;

    public static int my_reservations = 2131755222;

    public static int notifications = 2131755225;

    public static int now = 2131755226;

    public static int off_route = 2131755227;

    public static int off_route_detail = 2131755228;

    public static int parking_cheapest_description = 2131755229;

    public static int parking_empty_results = 2131755230;

    public static int parking_filter_cheapest_title = 2131755231;

    public static int parking_filter_nearest_title = 2131755232;

    public static int parking_filter_no_results = 2131755233;

    public static int parking_filter_open_title = 2131755234;

    public static int parking_filter_payment_title = 2131755235;

    public static int parking_loading_results = 2131755236;

    public static int parking_local_results = 2131755237;

    public static int parking_local_update = 2131755238;

    public static int parking_open_description = 2131755239;

    public static int parking_payment_description = 2131755240;

    public static int parking_reason_availability = 2131755241;

    public static int parking_reason_best_balance = 2131755242;

    public static int parking_reason_fresh_data = 2131755243;

    public static int parking_reason_low_saturation = 2131755244;

    public static int parking_reason_nearby = 2131755245;

    public static int parking_reason_price = 2131755246;

    public static int parking_recommendation_summary = 2131755247;

    public static int parking_recommended_by_ai = 2131755248;

    public static int parking_recommended_label = 2131755249;

    public static int parking_recommended_loading = 2131755250;

    public static int parking_recommended_with_distance = 2131755251;

    public static int parking_results_loaded = 2131755252;

    public static int parking_search_no_results = 2131755253;

    public static int parking_selected = 2131755254;

    public static int parking_server_unavailable = 2131755255;

    public static int parkings = 2131755256;

    public static int password_required = 2131755257;

    public static int pay = 2131755263;

    public static int phone_required = 2131755264;

    public static int rate_parking = 2131755265;

    public static int rate_parking_title = 2131755266;

    public static int rating_choose = 2131755267;

    public static int rating_comment_hint = 2131755268;

    public static int rating_excellent = 2131755269;

    public static int rating_fair = 2131755270;

    public static int rating_good = 2131755271;

    public static int rating_poor = 2131755272;

    public static int rating_question = 2131755273;

    public static int rating_saved = 2131755274;

    public static int rating_saved_offline = 2131755275;

    public static int rating_saved_syncing = 2131755276;

    public static int rating_star_description = 2131755277;

    public static int rating_summary = 2131755278;

    public static int rating_very_good = 2131755279;

    public static int recalculate = 2131755280;

    public static int refresh = 2131755281;

    public static int remaining = 2131755282;

    public static int reservation_arrival_recorded = 2131755283;

    public static int role_driver = 2131755284;

    public static int role_driver_subtitle = 2131755285;

    public static int role_guardian = 2131755286;

    public static int role_guardian_subtitle = 2131755287;

    public static int route_calculating = 2131755288;

    public static int route_error = 2131755289;

    public static int route_searching = 2131755290;

    public static int route_unavailable = 2131755291;

    public static int search_parking_hint = 2131755293;

    public static int send = 2131755297;

    public static int steps = 2131755301;

    public static int voice_guidance_off = 2131755302;

    public static int voice_guidance_on = 2131755303;
  }

  public static final class style {
    private style() {}

    public static int ParkitiFormEditText = 2131820863;

    public static int Theme_Parkiti = 2131821241;

    public static int Theme_Parkiti_NotificationsDialog = 2131821242;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131951616;

    public static int data_extraction_rules = 2131951617;

    public static int locales_config = 2131951618;
  }
}
