/*
 * Maps each of 720 id names to a fixed int constant, for code elsewhere to use wherever an id is
 * expected. There are no methods and no mutable state, so reading a field is the only use. The
 * names run in string order, capitals first, and the values climb by one from the first entry to
 * the last. Each value therefore equals 2131296256 plus the entry's position counted from zero.
 * Every field is a compile-time constant, so Java copies the number into each class that reads it.
 * A changed value only reaches the classes that are compiled again against it.
 */
package business.card.holder.andreyam.ru;

/**
 * Declared final so no subclass can add or hide ids. No constructor is written, so Java supplies a
 * public no-argument one, but an instance carries nothing because every member is static.
 */
public final class R$id {
    /**
     * First and smallest value; every later entry is this number plus its offset. For example,
     * SHIFT sits five places below and holds 2131296261. The capitalised names come before all
     * lowercase ones because capital letters sort ahead of lowercase in character order. All
     * values are distinct constant expressions, so any set of them can serve together as case
     * labels in one switch without a duplicate-label error.
     */
    public static final int ALT = 2131296256;
    public static final int CTRL = 2131296257;
    public static final int FUNCTION = 2131296258;
    public static final int META = 2131296259;
    public static final int NO_DEBUG = 2131296260;
    public static final int SHIFT = 2131296261;
    public static final int SHOW_ALL = 2131296262;
    public static final int SHOW_PATH = 2131296263;
    public static final int SHOW_PROGRESS = 2131296264;
    public static final int SYM = 2131296265;
    /**
     * The lowercase names begin here, directly after SYM, so accelerate takes the next value,
     * 2131296266. Nothing in the class ties a value to its name except this position in the sorted
     * run.
     */
    public static final int accelerate = 2131296266;
    public static final int accessibility_action_clickable_span = 2131296267;
    /**
     * The 32 numbered entries sort as strings, not as numbers. _1 is followed by _10 through _19,
     * then _2, then _20 through _29, then _3, _30, _31, and finally _4 to _9. So _2 holds
     * 2131296280, twelve above _0's 2131296268, not two. One of these ids can never be found by
     * adding an index to _0's value; each must be read by its own name.
     */
    public static final int accessibility_custom_action_0 = 2131296268;
    public static final int accessibility_custom_action_1 = 2131296269;
    public static final int accessibility_custom_action_10 = 2131296270;
    public static final int accessibility_custom_action_11 = 2131296271;
    public static final int accessibility_custom_action_12 = 2131296272;
    public static final int accessibility_custom_action_13 = 2131296273;
    public static final int accessibility_custom_action_14 = 2131296274;
    public static final int accessibility_custom_action_15 = 2131296275;
    public static final int accessibility_custom_action_16 = 2131296276;
    public static final int accessibility_custom_action_17 = 2131296277;
    public static final int accessibility_custom_action_18 = 2131296278;
    public static final int accessibility_custom_action_19 = 2131296279;
    public static final int accessibility_custom_action_2 = 2131296280;
    public static final int accessibility_custom_action_20 = 2131296281;
    public static final int accessibility_custom_action_21 = 2131296282;
    public static final int accessibility_custom_action_22 = 2131296283;
    public static final int accessibility_custom_action_23 = 2131296284;
    public static final int accessibility_custom_action_24 = 2131296285;
    public static final int accessibility_custom_action_25 = 2131296286;
    public static final int accessibility_custom_action_26 = 2131296287;
    public static final int accessibility_custom_action_27 = 2131296288;
    public static final int accessibility_custom_action_28 = 2131296289;
    public static final int accessibility_custom_action_29 = 2131296290;
    public static final int accessibility_custom_action_3 = 2131296291;
    public static final int accessibility_custom_action_30 = 2131296292;
    public static final int accessibility_custom_action_31 = 2131296293;
    public static final int accessibility_custom_action_4 = 2131296294;
    public static final int accessibility_custom_action_5 = 2131296295;
    public static final int accessibility_custom_action_6 = 2131296296;
    public static final int accessibility_custom_action_7 = 2131296297;
    public static final int accessibility_custom_action_8 = 2131296298;
    public static final int accessibility_custom_action_9 = 2131296299;
    /**
     * action0 falls before action_bar because the digit 0 sorts ahead of the underscore. It holds
     * 2131296300, which is ALT's value plus 44, matching its 44th place after ALT.
     */
    public static final int action0 = 2131296300;
    public static final int action_bar = 2131296301;
    public static final int action_bar_activity_content = 2131296302;
    public static final int action_bar_container = 2131296303;
    public static final int action_bar_root = 2131296304;
    public static final int action_bar_spinner = 2131296305;
    public static final int action_bar_subtitle = 2131296306;
    public static final int action_bar_title = 2131296307;
    public static final int action_camera = 2131296308;
    public static final int action_container = 2131296309;
    public static final int action_context_bar = 2131296310;
    public static final int action_divider = 2131296311;
    public static final int action_image = 2131296312;
    public static final int action_menu_divider = 2131296313;
    public static final int action_menu_presenter = 2131296314;
    public static final int action_mode_bar = 2131296315;
    public static final int action_mode_bar_stub = 2131296316;
    public static final int action_mode_close_button = 2131296317;
    public static final int action_tag_add_help = 2131296318;
    public static final int action_text = 2131296319;
    public static final int action_user_sort = 2131296320;
    /**
     * actions comes after every action_ name, since the underscore (code 95) sorts ahead of
     * lowercase s (code 115). The same rule puts addCardToolbar ahead of add_card_content, because
     * a capital C (code 67) is lower still.
     */
    public static final int actions = 2131296321;
    public static final int activity_chooser_view_content = 2131296322;
    public static final int add = 2131296323;
    public static final int addCardCoordinator = 2131296324;
    public static final int addCardFab = 2131296325;
    public static final int addCardMainContent = 2131296326;
    public static final int addCardToolbar = 2131296327;
    public static final int add_card_content = 2131296328;
    public static final int add_card_toolbar_fake = 2131296329;
    public static final int addressBtn = 2131296330;
    public static final int adjust_height = 2131296331;
    public static final int adjust_width = 2131296332;
    public static final int adv_address = 2131296333;
    public static final int alertTitle = 2131296334;
    public static final int aligned = 2131296335;
    public static final int all = 2131296336;
    public static final int always = 2131296337;
    public static final int animateToEnd = 2131296338;
    public static final int animateToStart = 2131296339;
    /**
     * appBar and appbar are separate names holding 2131296340 and 2131296341. They are distinct
     * ids, not aliases, so code that asks for one will not match an element tagged with the other.
     * The same holds further down for recyclerView and recycler_view, viewPager and viewpager,
     * progressBar and progress_bar, and twoPagePager and two_page_pager.
     */
    public static final int appBar = 2131296340;
    public static final int appbar = 2131296341;
    public static final int apply_arrow = 2131296342;
    public static final int asConfigured = 2131296343;
    public static final int async = 2131296344;
    public static final int auto = 2131296345;
    public static final int autoComplete = 2131296346;
    public static final int autoCompleteToEnd = 2131296347;
    public static final int autoCompleteToStart = 2131296348;
    public static final int avatar = 2131296349;
    public static final int backdrop = 2131296350;
    public static final int barrier = 2131296351;
    public static final int baseline = 2131296352;
    public static final int beginning = 2131296353;
    public static final int belowEmailsContainer = 2131296354;
    public static final int blankHalfScreen = 2131296355;
    public static final int blocking = 2131296356;
    public static final int bottom = 2131296357;
    public static final int bottomSheet = 2131296358;
    public static final int bottomSheetAction = 2131296359;
    public static final int bottomSheetLayout = 2131296360;
    public static final int bounce = 2131296361;
    public static final int browser_actions_header_text = 2131296362;
    public static final int browser_actions_menu_item_icon = 2131296363;
    public static final int browser_actions_menu_item_text = 2131296364;
    public static final int browser_actions_menu_items = 2131296365;
    public static final int browser_actions_menu_view = 2131296366;
    public static final int btnAddSnLink = 2131296367;
    public static final int btnBind = 2131296368;
    public static final int btnCamera = 2131296369;
    public static final int btnDelete = 2131296370;
    public static final int btnDownloadData = 2131296371;
    public static final int btnEdit = 2131296372;
    public static final int btnEmailsExpand = 2131296373;
    public static final int btnFull = 2131296374;
    public static final int btnGallery = 2131296375;
    public static final int btnMove = 2131296376;
    public static final int btnOk = 2131296377;
    public static final int btnRecent = 2131296378;
    public static final int btnSetField = 2131296379;
    public static final int btnShare = 2131296380;
    public static final int btnSignInWrap = 2131296381;
    public static final int btnStartWrap = 2131296382;
    /**
     * btn_offline_switch follows btnStartWrap rather than sitting among the other btn names by
     * word. The underscore sorts after every capital letter but before every lowercase one, so all
     * btn-plus-capital names come first, then the btn_ names.
     */
    public static final int btn_offline_switch = 2131296383;
    public static final int btn_sign_in = 2131296384;
    public static final int btn_start = 2131296385;
    /**
     * The plain name button comes before button2, and the series then runs to button7. As a
     * result, button2 holds the value just one above button: 2131296387 against 2131296386.
     */
    public static final int button = 2131296386;
    public static final int button2 = 2131296387;
    public static final int button3 = 2131296388;
    public static final int button4 = 2131296389;
    public static final int button5 = 2131296390;
    public static final int button6 = 2131296391;
    public static final int button7 = 2131296392;
    public static final int buttonBar = 2131296393;
    public static final int buttonPanel = 2131296394;
    public static final int cancel_action = 2131296395;
    public static final int cardImageView = 2131296396;
    public static final int cardViewContainer = 2131296397;
    public static final int cardViewContent = 2131296398;
    public static final int cardViewToolbar = 2131296399;
    public static final int card_detail_content_layout = 2131296400;
    public static final int card_offline_mode = 2131296401;
    public static final int categoryName = 2131296402;
    public static final int ceCategoriesList = 2131296403;
    public static final int ceCoordinator = 2131296404;
    public static final int ceFab = 2131296405;
    public static final int ceToolbar = 2131296406;
    public static final int center = 2131296407;
    public static final int center_horizontal = 2131296408;
    public static final int center_vertical = 2131296409;
    public static final int chain = 2131296410;
    public static final int chains = 2131296411;
    public static final int checkbox = 2131296412;
    public static final int checked = 2131296413;
    public static final int chronometer = 2131296414;
    public static final int clip_horizontal = 2131296415;
    public static final int clip_vertical = 2131296416;
    public static final int collapseActionView = 2131296417;
    public static final int collapsing_toolbar = 2131296418;
    public static final int color = 2131296419;
    public static final int conditions_container = 2131296420;
    public static final int container = 2131296421;
    public static final int content = 2131296422;
    public static final int contentPanel = 2131296423;
    public static final int content_category_editor = 2131296424;
    public static final int content_layout = 2131296425;
    public static final int coordinator = 2131296426;
    public static final int cos = 2131296427;
    public static final int cropImageView = 2131296428;
    public static final int custom = 2131296429;
    public static final int customPanel = 2131296430;
    public static final int dark = 2131296431;
    public static final int dataBinding = 2131296432;
    public static final int decelerate = 2131296433;
    public static final int decelerateAndComplete = 2131296434;
    public static final int decor_content_parent = 2131296435;
    public static final int default_activity_button = 2131296436;
    public static final int deleteBtn = 2131296437;
    public static final int deltaRelative = 2131296438;
    public static final int description = 2131296439;
    public static final int design_bottom_sheet = 2131296440;
    public static final int design_menu_item_action_area = 2131296441;
    public static final int design_menu_item_action_area_stub = 2131296442;
    public static final int design_menu_item_text = 2131296443;
    public static final int design_navigation_view = 2131296444;
    public static final int dialogMsgText = 2131296445;
    public static final int dialog_button = 2131296446;
    public static final int dialog_dont_show_checkbox = 2131296447;
    public static final int dimensions = 2131296448;
    public static final int direct = 2131296449;
    public static final int disableHome = 2131296450;
    public static final int downloadProgressBar = 2131296451;
    public static final int dragDown = 2131296452;
    public static final int dragLeft = 2131296453;
    public static final int dragRight = 2131296454;
    public static final int dragUp = 2131296455;
    public static final int drawer_header_img = 2131296456;
    public static final int dummy_button = 2131296457;
    public static final int easeIn = 2131296458;
    public static final int easeInOut = 2131296459;
    public static final int easeOut = 2131296460;
    public static final int editBtn = 2131296461;
    public static final int edit_query = 2131296462;
    public static final int emailBtn = 2131296463;
    public static final int emailBtnOther = 2131296464;
    public static final int emailBtnPersonal = 2131296465;
    public static final int empty_frame = 2131296466;
    public static final int end = 2131296467;
    public static final int end_padder = 2131296468;
    public static final int enterAlways = 2131296469;
    public static final int enterAlwaysCollapsed = 2131296470;
    public static final int etNewCardAddress = 2131296471;
    public static final int etNewCardEmail = 2131296472;
    public static final int etNewCardEmailOther = 2131296473;
    public static final int etNewCardEmailPersonal = 2131296474;
    public static final int etNewCardName = 2131296475;
    public static final int etNewCardNote = 2131296476;
    public static final int etNewCardOrg = 2131296477;
    public static final int etNewCardPhone1 = 2131296478;
    public static final int etNewCardPhone2 = 2131296479;
    public static final int etNewCardPhone3 = 2131296480;
    public static final int etNewCardPos = 2131296481;
    public static final int etNewCardSite = 2131296482;
    public static final int etSocialLink = 2131296483;
    public static final int etStringValue = 2131296484;
    public static final int exitUntilCollapsed = 2131296485;
    public static final int expand_activities_button = 2131296486;
    public static final int expanded_menu = 2131296487;
    public static final int extraEmailsBox = 2131296488;
    public static final int fab = 2131296489;
    public static final int fabActions = 2131296490;
    public static final int fabSaveRotation = 2131296491;
    public static final int fake_btn_camera = 2131296492;
    public static final int fake_btn_forever = 2131296493;
    public static final int fake_btn_gallery = 2131296494;
    public static final int fake_btn_subscr = 2131296495;
    /**
     * The nine fastadapter_ names form one unbroken run, 2131296496 to 2131296504, only because
     * their shared prefix keeps them together in string order. If the values are kept consecutive
     * in name order, a name added anywhere inside or before this run moves every later value up by
     * one. Every class compiled against the old numbers would then hold stale copies.
     */
    public static final int fastadapter_bCard_item_id = 2131296496;
    public static final int fastadapter_category_item_id = 2131296497;
    public static final int fastadapter_coffeeCard_item_id = 2131296498;
    public static final int fastadapter_item = 2131296499;
    public static final int fastadapter_item_adapter = 2131296500;
    public static final int fastadapter_social_item_id = 2131296501;
    public static final int fastadapter_subscrCard_item_id = 2131296502;
    public static final int fastadapter_tag_item_id = 2131296503;
    public static final int fastadapter_text_ocr_item_id = 2131296504;
    public static final int fieldContainer = 2131296505;
    public static final int fill = 2131296506;
    public static final int fill_horizontal = 2131296507;
    public static final int fill_vertical = 2131296508;
    public static final int filled = 2131296509;
    public static final int filterCategorySpinner = 2131296510;
    public static final int filterDivider = 2131296511;
    public static final int filterFab = 2131296512;
    public static final int filterRadioAND = 2131296513;
    public static final int filterRadioOR = 2131296514;
    public static final int filterRecyclerView = 2131296515;
    public static final int filterResultContainer = 2131296516;
    public static final int filterTag1spinner = 2131296517;
    public static final int filterTag2spinner = 2131296518;
    public static final int filterToolbar = 2131296519;
    public static final int filterToolbarLayout = 2131296520;
    public static final int filterTopBar = 2131296521;
    /**
     * The three phone-button names are not neighbours, because sorting follows the whole name.
     * firstPhoneBtn holds 2131296522, secondPhoneBtn 2131296797 and thirdPhoneBtn 2131296895. No
     * step size links them.
     */
    public static final int firstPhoneBtn = 2131296522;
    public static final int firstTagBox = 2131296523;
    public static final int fixed = 2131296524;
    public static final int flip = 2131296525;
    public static final int forever = 2131296526;
    public static final int fullscreen_card_detail = 2131296527;
    public static final int ghost_view = 2131296528;
    public static final int glide_custom_view_target_tag = 2131296529;
    public static final int gone = 2131296530;
    public static final int graph = 2131296531;
    public static final int graph_wrap = 2131296532;
    public static final int group_divider = 2131296533;
    public static final int groups = 2131296534;
    public static final int guideline = 2131296535;
    public static final int guideline2 = 2131296536;
    /**
     * home comes before homeAsUp because a string that is a prefix of another sorts first. The two
     * are adjacent values, 2131296537 and 2131296538.
     */
    public static final int home = 2131296537;
    public static final int homeAsUp = 2131296538;
    public static final int honorRequest = 2131296539;
    public static final int icoCamera = 2131296540;
    public static final int icoGallery = 2131296541;
    public static final int icon = 2131296542;
    public static final int icon_frame = 2131296543;
    public static final int icon_group = 2131296544;
    public static final int icon_only = 2131296545;
    public static final int iconics_tag_id = 2131296546;
    public static final int ifRoom = 2131296547;
    public static final int ignore = 2131296548;
    public static final int ignoreRequest = 2131296549;
    public static final int image = 2131296550;
    public static final int imageResult = 2131296551;
    public static final int imageViewArrow = 2131296552;
    public static final int imageViewClose = 2131296553;
    public static final int image_view_crop = 2131296554;
    public static final int image_view_logo = 2131296555;
    public static final int image_view_state_aspect_ratio = 2131296556;
    public static final int image_view_state_rotate = 2131296557;
    public static final int image_view_state_scale = 2131296558;
    public static final int imgAddSnLink = 2131296559;
    public static final int imgBtnRecent = 2131296560;
    public static final int imgDownloadData = 2131296561;
    /**
     * The three imgEditLabel names end in single digits, so here string order matches numeric
     * order. They hold 2131296562, 2131296563 and 2131296564 in turn.
     */
    public static final int imgEditLabel1 = 2131296562;
    public static final int imgEditLabel2 = 2131296563;
    public static final int imgEditLabel3 = 2131296564;
    public static final int imgEmail = 2131296565;
    public static final int imgEmailsExpand = 2131296566;
    public static final int imgForum = 2131296567;
    public static final int imgLogo = 2131296568;
    public static final int imgMarket = 2131296569;
    public static final int imgMarketShare = 2131296570;
    public static final int imgOfflineMode = 2131296571;
    public static final int imgPrivacyPolicy = 2131296572;
    public static final int imgPrivacyPolicyLink = 2131296573;
    public static final int imgSocialIcon = 2131296574;
    public static final int imgTelegram = 2131296575;
    public static final int imgUserAgreement = 2131296576;
    public static final int imgUserAgreementLink = 2131296577;
    public static final int imgVersionInfo = 2131296578;
    public static final int img_premium_subscr_available = 2131296579;
    public static final int img_toolbar = 2131296580;
    public static final int imv_camera = 2131296581;
    public static final int imv_gallery = 2131296582;
    public static final int imv_one_payment = 2131296583;
    public static final int imv_sign_in = 2131296584;
    public static final int imv_start = 2131296585;
    public static final int imv_subscr = 2131296586;
    public static final int indicator = 2131296587;
    public static final int indicatorCustom = 2131296588;
    public static final int info = 2131296589;
    public static final int invisible = 2131296590;
    public static final int italic = 2131296591;
    public static final int item_card_img = 2131296592;
    public static final int item_card_name = 2131296593;
    public static final int item_image_content = 2131296594;
    public static final int item_touch_helper_previous_elevation = 2131296595;
    /**
     * The eight image names sort by the spelled word, not by the number it spells. The order is
     * Eighth, Fifth, First, Fourth, Second, Seventh, Sixth, Third. So ivFirstImage holds
     * 2131296598, two above ivEighthImage, and no arithmetic on a position in the series gives the
     * right id.
     */
    public static final int ivEighthImage = 2131296596;
    public static final int ivFifthImage = 2131296597;
    public static final int ivFirstImage = 2131296598;
    public static final int ivFourthImage = 2131296599;
    public static final int ivSecondImage = 2131296600;
    public static final int ivSeventhImage = 2131296601;
    public static final int ivSixthImage = 2131296602;
    public static final int ivThirdImage = 2131296603;
    public static final int jumpToEnd = 2131296604;
    public static final int jumpToStart = 2131296605;
    public static final int labeled = 2131296606;
    public static final int largeLabel = 2131296607;
    public static final int layout = 2131296608;
    public static final int layout_aspect_ratio = 2131296609;
    public static final int layout_rotate_wheel = 2131296610;
    public static final int layout_scale_wheel = 2131296611;
    public static final int left = 2131296612;
    public static final int light = 2131296613;
    /**
     * line1 is followed directly by line3, since no line2 entry exists. line3 therefore holds
     * 2131296615, one above line1's 2131296614.
     */
    public static final int line1 = 2131296614;
    public static final int line3 = 2131296615;
    public static final int linear = 2131296616;
    public static final int listMode = 2131296617;
    public static final int list_item = 2131296618;
    public static final int literal = 2131296619;
    public static final int load_progress_bar = 2131296620;
    public static final int main_content = 2131296621;
    public static final int marketResp = 2131296622;
    public static final int marketShare = 2131296623;
    public static final int masked = 2131296624;
    /**
     * The 48 material_drawer_ names fill 2131296625 to 2131296672 without interruption.
     * materialize_root follows them because the underscore after material sorts before the letter
     * i.
     */
    public static final int material_drawer_account_header = 2131296625;
    public static final int material_drawer_account_header_background = 2131296626;
    public static final int material_drawer_account_header_current = 2131296627;
    public static final int material_drawer_account_header_email = 2131296628;
    public static final int material_drawer_account_header_name = 2131296629;
    public static final int material_drawer_account_header_small_first = 2131296630;
    public static final int material_drawer_account_header_small_second = 2131296631;
    public static final int material_drawer_account_header_small_third = 2131296632;
    public static final int material_drawer_account_header_text_switcher = 2131296633;
    public static final int material_drawer_animation = 2131296634;
    public static final int material_drawer_arrow = 2131296635;
    public static final int material_drawer_arrow_container = 2131296636;
    public static final int material_drawer_badge = 2131296637;
    public static final int material_drawer_badge_container = 2131296638;
    public static final int material_drawer_description = 2131296639;
    public static final int material_drawer_divider = 2131296640;
    public static final int material_drawer_email = 2131296641;
    public static final int material_drawer_icon = 2131296642;
    public static final int material_drawer_inner_shadow = 2131296643;
    public static final int material_drawer_item = 2131296644;
    public static final int material_drawer_item_container = 2131296645;
    public static final int material_drawer_item_divider = 2131296646;
    public static final int material_drawer_item_expandable = 2131296647;
    public static final int material_drawer_item_expandable_badge = 2131296648;
    public static final int material_drawer_item_mini = 2131296649;
    public static final int material_drawer_item_mini_profile = 2131296650;
    public static final int material_drawer_item_primary = 2131296651;
    public static final int material_drawer_item_primary_switch = 2131296652;
    public static final int material_drawer_item_primary_toggle = 2131296653;
    public static final int material_drawer_item_profile = 2131296654;
    public static final int material_drawer_item_profile_setting = 2131296655;
    public static final int material_drawer_item_secondary = 2131296656;
    public static final int material_drawer_item_secondary_switch = 2131296657;
    public static final int material_drawer_item_secondary_toggle = 2131296658;
    public static final int material_drawer_item_section = 2131296659;
    public static final int material_drawer_layout = 2131296660;
    public static final int material_drawer_menu_default_group = 2131296661;
    public static final int material_drawer_name = 2131296662;
    public static final int material_drawer_profileIcon = 2131296663;
    public static final int material_drawer_profile_header = 2131296664;
    public static final int material_drawer_recycler_view = 2131296665;
    public static final int material_drawer_slider_layout = 2131296666;
    public static final int material_drawer_statusbar_guideline = 2131296667;
    public static final int material_drawer_sticky_footer = 2131296668;
    public static final int material_drawer_sticky_header = 2131296669;
    public static final int material_drawer_switch = 2131296670;
    public static final int material_drawer_text_guideline = 2131296671;
    public static final int material_drawer_toggle = 2131296672;
    public static final int materialize_root = 2131296673;
    /**
     * The md_ names form a run of 18 values, 2131296674 to 2131296691. A lookup that needs one of
     * them has to name it directly, since the values only reflect alphabetical position.
     */
    public static final int md_button_layout = 2131296674;
    public static final int md_button_negative = 2131296675;
    public static final int md_button_neutral = 2131296676;
    public static final int md_button_positive = 2131296677;
    public static final int md_checkbox_prompt = 2131296678;
    public static final int md_content_layout = 2131296679;
    public static final int md_control = 2131296680;
    public static final int md_icon_title = 2131296681;
    public static final int md_input_layout = 2131296682;
    public static final int md_input_message = 2131296683;
    public static final int md_recyclerview_content = 2131296684;
    public static final int md_root = 2131296685;
    public static final int md_scrollview_content = 2131296686;
    public static final int md_scrollview_frame_content = 2131296687;
    public static final int md_text_message = 2131296688;
    public static final int md_text_title = 2131296689;
    public static final int md_title = 2131296690;
    public static final int md_title_layout = 2131296691;
    public static final int media_actions = 2131296692;
    public static final int menuBar = 2131296693;
    public static final int menu_auto_crop_set_frame = 2131296694;
    public static final int menu_btn_search = 2131296695;
    public static final int menu_card_view_change_orientation = 2131296696;
    public static final int menu_crop = 2131296697;
    public static final int menu_crop_apply = 2131296698;
    public static final int menu_crop_rotate_left = 2131296699;
    public static final int menu_crop_rotate_right = 2131296700;
    public static final int menu_crop_vertical_card = 2131296701;
    public static final int menu_loader = 2131296702;
    public static final int message = 2131296703;
    public static final int middle = 2131296704;
    public static final int mini = 2131296705;
    public static final int motion_base = 2131296706;
    public static final int moveBtn = 2131296707;
    public static final int mtrl_child_content_container = 2131296708;
    public static final int mtrl_internal_children_alpha_tag = 2131296709;
    public static final int multiply = 2131296710;
    public static final int name = 2131296711;
    public static final int navigation_header_container = 2131296712;
    public static final int never = 2131296713;
    public static final int none = 2131296714;
    public static final int normal = 2131296715;
    public static final int noteBar = 2131296716;
    public static final int notification_background = 2131296717;
    public static final int notification_main_column = 2131296718;
    public static final int notification_main_column_container = 2131296719;
    public static final int off = 2131296720;
    public static final int offlineModeContainer = 2131296721;
    public static final int on = 2131296722;
    public static final int onAttachStateChangeListener = 2131296723;
    public static final int onDateChanged = 2131296724;
    public static final int outline = 2131296725;
    public static final int packed = 2131296726;
    public static final int pageIndicatorView = 2131296727;
    public static final int parallax = 2131296728;
    public static final int parent = 2131296729;
    public static final int parentContainer = 2131296730;
    public static final int parentPanel = 2131296731;
    public static final int parentRelative = 2131296732;
    public static final int parent_matrix = 2131296733;
    public static final int path = 2131296734;
    public static final int pathRelative = 2131296735;
    public static final int percent = 2131296736;
    /**
     * phone1Input to phone3Input each end in a single digit, so they sit in numeric order at
     * 2131296737, 2131296738 and 2131296739. The same holds for etNewCardPhone1 to etNewCardPhone3
     * above.
     */
    public static final int phone1Input = 2131296737;
    public static final int phone2Input = 2131296738;
    public static final int phone3Input = 2131296739;
    public static final int pin = 2131296740;
    public static final int position = 2131296741;
    public static final int postLayout = 2131296742;
    public static final int premium_card = 2131296743;
    public static final int privacy_policy = 2131296744;
    public static final int progressBar = 2131296745;
    public static final int progress_bar = 2131296746;
    public static final int progress_circular = 2131296747;
    public static final int progress_horizontal = 2131296748;
    public static final int progress_item_id = 2131296749;
    public static final int radio = 2131296750;
    public static final int ratio = 2131296751;
    public static final int recentSearchList = 2131296752;
    public static final int recent_card_view_container = 2131296753;
    public static final int rectangles = 2131296754;
    public static final int recyclerView = 2131296755;
    public static final int recycler_view = 2131296756;
    public static final int reverseSawtooth = 2131296757;
    public static final int right = 2131296758;
    public static final int right_icon = 2131296759;
    public static final int right_side = 2131296760;
    public static final int rootContainer = 2131296761;
    public static final int rootFirstPage = 2131296762;
    public static final int rootSecondPage = 2131296763;
    public static final int rootThirdPage = 2131296764;
    public static final int rotate_arrow = 2131296765;
    public static final int rotate_scroll_wheel = 2131296766;
    public static final int rvOcrResult = 2131296767;
    public static final int rvSocial = 2131296768;
    public static final int rvTagsOne = 2131296769;
    public static final int rvTagsTwo = 2131296770;
    public static final int save_image_matrix = 2131296771;
    public static final int save_non_transition_alpha = 2131296772;
    public static final int save_scale_type = 2131296773;
    public static final int sawtooth = 2131296774;
    public static final int scale = 2131296775;
    public static final int scale_scroll_wheel = 2131296776;
    public static final int screen = 2131296777;
    public static final int scroll = 2131296778;
    public static final int scrollIndicatorDown = 2131296779;
    public static final int scrollIndicatorUp = 2131296780;
    public static final int scrollView = 2131296781;
    public static final int scrollable = 2131296782;
    public static final int searchFab = 2131296783;
    public static final int searchSpinnerContainer = 2131296784;
    public static final int searchView = 2131296785;
    public static final int search_badge = 2131296786;
    public static final int search_bar = 2131296787;
    public static final int search_button = 2131296788;
    public static final int search_close_btn = 2131296789;
    public static final int search_dropdown_item_text_view = 2131296790;
    public static final int search_edit_frame = 2131296791;
    public static final int search_go_btn = 2131296792;
    public static final int search_mag_icon = 2131296793;
    public static final int search_plate = 2131296794;
    public static final int search_src_text = 2131296795;
    public static final int search_voice_btn = 2131296796;
    public static final int secondPhoneBtn = 2131296797;
    public static final int secondTagBox = 2131296798;
    public static final int seekbar = 2131296799;
    public static final int seekbar_value = 2131296800;
    public static final int select_dialog_listview = 2131296801;
    public static final int selected = 2131296802;
    public static final int separator = 2131296803;
    public static final int separatorCustom = 2131296804;
    public static final int settingsContainer = 2131296805;
    public static final int shareBtn = 2131296806;
    public static final int shortcut = 2131296807;
    public static final int showCustom = 2131296808;
    public static final int showHome = 2131296809;
    public static final int showTitle = 2131296810;
    public static final int sin = 2131296811;
    public static final int single_line_item_id = 2131296812;
    public static final int siteBtn = 2131296813;
    public static final int slide = 2131296814;
    public static final int sliding_tabs = 2131296815;
    public static final int smallLabel = 2131296816;
    public static final int snBtn = 2131296817;
    public static final int snList = 2131296818;
    public static final int snackbar_action = 2131296819;
    public static final int snackbar_text = 2131296820;
    public static final int snap = 2131296821;
    public static final int snapMargins = 2131296822;
    public static final int spacer = 2131296823;
    /**
     * acceleratedecelerate comes directly after accelerate in this four-name group because the
     * shorter name is a prefix of the longer one. Their values are 2131296824 and 2131296825.
     */
    public static final int spb_interpolator_accelerate = 2131296824;
    public static final int spb_interpolator_acceleratedecelerate = 2131296825;
    public static final int spb_interpolator_decelerate = 2131296826;
    public static final int spb_interpolator_linear = 2131296827;
    public static final int spinner = 2131296828;
    public static final int spinnerCategory = 2131296829;
    public static final int spinnerSearchField = 2131296830;
    public static final int spinnerTagOne = 2131296831;
    public static final int spinnerTagTwo = 2131296832;
    public static final int spline = 2131296833;
    public static final int split_action_bar = 2131296834;
    public static final int spread = 2131296835;
    public static final int spread_inside = 2131296836;
    public static final int square = 2131296837;
    public static final int src_atop = 2131296838;
    public static final int src_in = 2131296839;
    public static final int src_over = 2131296840;
    public static final int st_page_fragment = 2131296841;
    public static final int standard = 2131296842;
    public static final int start = 2131296843;
    public static final int startHorizontal = 2131296844;
    public static final int startVertical = 2131296845;
    public static final int state_aspect_ratio = 2131296846;
    public static final int state_rotate = 2131296847;
    public static final int state_scale = 2131296848;
    public static final int staticLayout = 2131296849;
    public static final int staticPostLayout = 2131296850;
    public static final int status_bar_latest_event_content = 2131296851;
    public static final int stop = 2131296852;
    public static final int stretch = 2131296853;
    public static final int submenuarrow = 2131296854;
    public static final int submit_area = 2131296855;
    public static final int supportEmail = 2131296856;
    public static final int supportForum = 2131296857;
    public static final int supportTelegram = 2131296858;
    public static final int switchOfflineMode = 2131296859;
    public static final int switchWidget = 2131296860;
    public static final int tabMode = 2131296861;
    public static final int tagName = 2131296862;
    public static final int tag_accessibility_actions = 2131296863;
    public static final int tag_accessibility_clickable_spans = 2131296864;
    public static final int tag_accessibility_heading = 2131296865;
    public static final int tag_accessibility_pane_title = 2131296866;
    public static final int tag_screen_reader_focusable = 2131296867;
    public static final int tag_transition_group = 2131296868;
    public static final int tag_unhandled_key_event_manager = 2131296869;
    public static final int tag_unhandled_key_listeners = 2131296870;
    public static final int tagsToolbar = 2131296871;
    public static final int text = 2131296872;
    public static final int text2 = 2131296873;
    public static final int textCamera = 2131296874;
    public static final int textGallery = 2131296875;
    public static final int textInputLayout = 2131296876;
    public static final int textSpacerNoButtons = 2131296877;
    public static final int textSpacerNoTitle = 2131296878;
    public static final int textStart = 2131296879;
    /**
     * textView, textView2 and then textView4 appear, with no textView3 entry. textView4 therefore
     * takes 2131296882, the value directly after textView2's 2131296881.
     */
    public static final int textView = 2131296880;
    public static final int textView2 = 2131296881;
    public static final int textView4 = 2131296882;
    public static final int textView5 = 2131296883;
    public static final int textView6 = 2131296884;
    public static final int textView7 = 2131296885;
    public static final int textView8 = 2131296886;
    public static final int textWatcher = 2131296887;
    public static final int text_input_password_toggle = 2131296888;
    public static final int text_view_rotate = 2131296889;
    public static final int text_view_scale = 2131296890;
    public static final int textinput_counter = 2131296891;
    public static final int textinput_error = 2131296892;
    public static final int textinput_helper_text = 2131296893;
    public static final int thinWorm = 2131296894;
    public static final int thirdPhoneBtn = 2131296895;
    public static final int three_line_item_id = 2131296896;
    public static final int time = 2131296897;
    public static final int title = 2131296898;
    public static final int titleDividerNoCustom = 2131296899;
    public static final int title_template = 2131296900;
    public static final int toggle = 2131296901;
    public static final int toolbar = 2131296902;
    public static final int toolbar_layout = 2131296903;
    public static final int toolbar_title = 2131296904;
    public static final int top = 2131296905;
    public static final int topPanel = 2131296906;
    public static final int touch_outside = 2131296907;
    public static final int transitionToEnd = 2131296908;
    public static final int transitionToStart = 2131296909;
    public static final int transition_current_scene = 2131296910;
    public static final int transition_layout_save = 2131296911;
    public static final int transition_position = 2131296912;
    public static final int transition_scene_layoutid_cache = 2131296913;
    public static final int transition_transform = 2131296914;
    public static final int triangle = 2131296915;
    /**
     * Every tv-plus-capital name sorts before the tv_ names, so tvVersionInfo at 2131296937 is
     * immediately followed by tv_card_name at 2131296938.
     */
    public static final int tvAddress = 2131296916;
    public static final int tvCardName = 2131296917;
    public static final int tvDownloadDataTitle = 2131296918;
    public static final int tvEmail = 2131296919;
    public static final int tvEmailOther = 2131296920;
    public static final int tvEmailPersonal = 2131296921;
    public static final int tvFirstPhone = 2131296922;
    public static final int tvMoveTo = 2131296923;
    public static final int tvNote = 2131296924;
    public static final int tvSecondPhone = 2131296925;
    public static final int tvSite = 2131296926;
    public static final int tvSkip = 2131296927;
    public static final int tvSkipCustom = 2131296928;
    public static final int tvSocial = 2131296929;
    public static final int tvSocialLink = 2131296930;
    /**
     * tvTag1 and tvTag2 are adjacent, holding 2131296931 and 2131296932. Their title counterparts,
     * tvTagOneTitle and tvTagTwoTitle, follow at 2131296933 and 2131296934 because "O" and "T"
     * sort after the digits.
     */
    public static final int tvTag1 = 2131296931;
    public static final int tvTag2 = 2131296932;
    public static final int tvTagOneTitle = 2131296933;
    public static final int tvTagTwoTitle = 2131296934;
    public static final int tvText = 2131296935;
    public static final int tvThirdPhone = 2131296936;
    public static final int tvVersionInfo = 2131296937;
    public static final int tv_card_name = 2131296938;
    public static final int tv_label_category = 2131296939;
    public static final int tv_offline_mode_switch_title = 2131296940;
    public static final int tv_premium_single_payment_price = 2131296941;
    public static final int tv_premium_subscr_price = 2131296942;
    public static final int tv_sign_in = 2131296943;
    public static final int tv_start = 2131296944;
    /**
     * twoPagePager, two_line_item_id and two_page_pager hold 2131296945, 2131296946 and
     * 2131296947. The capital P sorts before the underscore, and within the underscore names "l"
     * sorts before "p". Two similarly named pager ids are therefore split by an unrelated entry.
     */
    public static final int twoPagePager = 2131296945;
    public static final int two_line_item_id = 2131296946;
    public static final int two_page_pager = 2131296947;
    public static final int ucrop = 2131296948;
    public static final int ucrop_frame = 2131296949;
    public static final int ucrop_photobox = 2131296950;
    public static final int unchecked = 2131296951;
    public static final int uniform = 2131296952;
    public static final int unlabeled = 2131296953;
    public static final int up = 2131296954;
    public static final int upper = 2131296955;
    public static final int useLogo = 2131296956;
    public static final int userAgreement = 2131296957;
    public static final int versionInfo = 2131296958;
    /**
     * The view names show all three character classes in one place. viewPager (2131296959) and
     * viewPagerCustom (2131296960) come first by prefix. view_offset_helper (2131296961) and
     * view_overlay (2131296962) follow with their underscore. viewpager (2131296963) comes last
     * with its lowercase p.
     */
    public static final int viewPager = 2131296959;
    public static final int viewPagerCustom = 2131296960;
    public static final int view_offset_helper = 2131296961;
    public static final int view_overlay = 2131296962;
    public static final int viewpager = 2131296963;
    public static final int visible = 2131296964;
    public static final int whiteFrame = 2131296965;
    public static final int wide = 2131296966;
    public static final int withText = 2131296967;
    public static final int worm = 2131296968;
    public static final int wrap = 2131296969;
    public static final int wrap_content = 2131296970;
    public static final int wrapper_controls = 2131296971;
    public static final int wrapper_reset_rotate = 2131296972;
    public static final int wrapper_rotate_by_angle = 2131296973;
    public static final int wrapper_states = 2131296974;
    /**
     * Last and largest value. It is 719 above ALT's 2131296256, which matches 720 entries in all.
     * The ids therefore occupy exactly the closed range 2131296256 to 2131296975, and that stays
     * true only while the list remains contiguous.
     */
    public static final int zoom_arrow = 2131296975;
}
