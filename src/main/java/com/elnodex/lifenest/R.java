package com.elnodex.lifenest;

public final class R {

    public static final class array {
        public static int ai_quotes = 2130903040;

        private array() {
        }
    }

    public static final class color {
        public static int black = 2131099681;
        public static int bottom_nav_color_selector = 2131099682;
        public static int divider_gray = 2131099754;
        public static int model_button_background_selector = 2131100330;
        public static int model_button_text_color_selector = 2131100331;
        public static int purple_200 = 2131100397;
        public static int purple_500 = 2131100398;
        public static int purple_700 = 2131100399;
        public static int teal_200 = 2131100412;
        public static int teal_700 = 2131100413;
        public static int text_body_black = 2131100414;
        public static int text_heading_purple = 2131100415;
        public static int white = 2131100418;

        private color() {
        }
    }

    public static final class drawable {
        public static int ai_bubble = 2131230844;
        public static int ic_agent = 2131230881;
        public static int ic_astrology = 2131230883;
        public static int ic_audio = 2131230884;
        public static int ic_chat = 2131230891;
        public static int ic_chef_tip = 2131230892;
        public static int ic_cooking = 2131230895;
        public static int ic_copy = 2131230896;
        public static int ic_create_agent = 2131230897;
        public static int ic_delete = 2131230898;
        public static int ic_health = 2131230899;
        public static int ic_home = 2131230900;
        public static int ic_image_ai = 2131230901;
        public static int ic_ingredients = 2131230902;
        public static int ic_instructions = 2131230903;
        public static int ic_language = 2131230905;
        public static int ic_launcher_background = 2131230906;
        public static int ic_launcher_foreground = 2131230907;
        public static int ic_mic = 2131230911;
        public static int ic_news = 2131230916;
        public static int ic_privacy = 2131230917;
        public static int ic_profile = 2131230918;
        public static int ic_prompts = 2131230919;
        public static int ic_send = 2131230921;
        public static int ic_travel = 2131230922;
        public static int ic_video = 2131230923;
        public static int person_check = 2131230999;
        public static int rounded_dark_card = 2131231000;
        public static int rounded_edittext = 2131231001;
        public static int rounded_input_bar_background = 2131231002;
        public static int rounded_white_background = 2131231003;
        public static int user_bubble = 2131231007;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_clear_chat = 2131296314;
        public static int agent_name_edit_text = 2131296330;
        public static int ai_agent_card = 2131296331;
        public static int ai_chat_card = 2131296332;
        public static int ai_message_text = 2131296333;
        public static int ai_quote_text = 2131296334;
        public static int app_name_text = 2131296344;
        public static int astrology_card = 2131296347;
        public static int audio_ai_card = 2131296349;
        public static int best_time_text_content = 2131296360;
        public static int birthplace_input = 2131296361;
        public static int booking_text_content = 2131296363;
        public static int bottom_navigation = 2131296365;
        public static int budget_text_content = 2131296375;
        public static int button_pro1 = 2131296377;
        public static int button_pro2 = 2131296378;
        public static int career_text = 2131296382;
        public static int chat_recycler_view = 2131296392;
        public static int chat_title_text = 2131296393;
        public static int chat_view = 2131296394;
        public static int chip_3d = 2131296397;
        public static int chip_anime = 2131296398;
        public static int chip_cinematic = 2131296399;
        public static int chip_image = 2131296400;
        public static int chip_realistic = 2131296401;
        public static int chip_text = 2131296402;
        public static int chip_video = 2131296403;
        public static int continue_button = 2131296419;
        public static int cooking_card = 2131296421;
        public static int copy_button = 2131296423;
        public static int create_agent_button = 2131296427;
        public static int dashboard_title_text = 2131296433;
        public static int day_picker = 2131296435;
        public static int details_form_view = 2131296447;
        public static int download_button = 2131296456;
        public static int english_button = 2131296477;
        public static int form_view = 2131296497;
        public static int generate_image_button = 2131296501;
        public static int generate_prompt_button = 2131296502;
        public static int generate_report_button = 2131296503;
        public static int generated_prompt_text = 2131296504;
        public static int got_it_button = 2131296508;
        public static int health_card = 2131296516;
        public static int idea_input = 2131296526;
        public static int image_ai_card = 2131296531;
        public static int ingredients_text = 2131296536;
        public static int input_layout = 2131296537;
        public static int instructions_text = 2131296538;
        public static int itinerary_text_content = 2131296543;
        public static int lang_icon = 2131296547;
        public static int language_button = 2131296548;
        public static int language_toggle_group = 2131296549;
        public static int listen_button = 2131296560;
        public static int loading_view = 2131296561;
        public static int local_tips_text_content = 2131296562;
        public static int logout_button = 2131296563;
        public static int love_text = 2131296565;
        public static int main = 2131296567;
        public static int message_input = 2131296594;
        public static int mic_button = 2131296595;
        public static int model_toggle_group = 2131296598;
        public static int month_picker = 2131296604;
        public static int name_edit_text = 2131296631;
        public static int name_input = 2131296632;
        public static int nav_chat = 2131296633;
        public static int nav_home = 2131296634;
        public static int nav_image_ai = 2131296635;
        public static int nav_profile = 2131296636;
        public static int news_card = 2131296647;
        public static int personality_text = 2131296690;
        public static int privacy_icon = 2131296695;
        public static int privacy_policy_button = 2131296696;
        public static int prompt_input = 2131296699;
        public static int prompts_card = 2131296700;
        public static int recipe_view = 2131296703;
        public static int regenerate_button = 2131296705;
        public static int report_view = 2131296707;
        public static int result_image_view = 2131296709;
        public static int result_view = 2131296710;
        public static int send_button = 2131296742;
        public static int style_chip_group = 2131296779;
        public static int style_section = 2131296780;
        public static int terms_button = 2131296800;
        public static int terms_icon = 2131296801;
        public static int tips_text = 2131296819;
        public static int toolbar = 2131296824;
        public static int travel_card = 2131296835;
        public static int travel_plan_view = 2131296836;
        public static int type_chip_group = 2131296838;
        public static int typing_text = 2131296839;
        public static int user_message_text = 2131296845;
        public static int user_name_text = 2131296846;
        public static int version_text = 2131296847;
        public static int video_ai_card = 2131296849;
        public static int vietnamese_button = 2131296850;
        public static int web_view = 2131296860;
        public static int welcome_message_text = 2131296861;
        public static int welcome_subtitle_text = 2131296862;
        public static int welcome_title_text = 2131296863;
        public static int year_picker = 2131296874;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_ai_chat = 2131492892;
        public static int activity_astrology = 2131492893;
        public static int activity_chat = 2131492894;
        public static int activity_cooking = 2131492895;
        public static int activity_create_agent = 2131492896;
        public static int activity_dashboard = 2131492897;
        public static int activity_image_ai = 2131492898;
        public static int activity_index = 2131492899;
        public static int activity_main = 2131492900;
        public static int activity_prompt_generator = 2131492901;
        public static int activity_settings = 2131492902;
        public static int activity_splash = 2131492903;
        public static int activity_travel = 2131492904;
        public static int activity_web_view = 2131492905;
        public static int dialog_coming_soon = 2131492925;
        public static int item_aichat_ai = 2131492928;
        public static int item_aichat_typing = 2131492929;
        public static int item_aichat_user = 2131492930;
        public static int item_chat_ai = 2131492931;
        public static int item_chat_typing = 2131492932;
        public static int item_chat_user = 2131492933;
        public static int view_loading_popup = 2131492996;

        private layout() {
        }
    }

    public static final class menu {
        public static int bottom_nav_menu = 2131623936;
        public static int chat_menu = 2131623937;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;

        private mipmap() {
        }
    }

    public static final class string {
        public static int agent_name_hint = 2131820571;
        public static int agent_typing = 2131820572;
        public static int ai_agent = 2131820573;
        public static int ai_assistant = 2131820574;
        public static int ai_chat = 2131820575;
        public static int ai_chat_welcome = 2131820576;
        public static int ai_response = 2131820577;
        public static int ai_response_error = 2131820578;
        public static int app_info_section = 2131820580;
        public static int app_name = 2131820581;
        public static int astrology = 2131820583;
        public static int astrology_subtitle = 2131820584;
        public static int astrology_title = 2131820585;
        public static int audio_ai = 2131820586;
        public static int basic_idea_hint = 2131820587;
        public static int basic_idea_label = 2131820588;
        public static int birthplace = 2131820589;
        public static int birthplace_hint = 2131820590;
        public static int career_finance = 2131820604;
        public static int chat_input_hint = 2131820608;
        public static int chat_title = 2131820609;
        public static int chat_welcome = 2131820610;
        public static int chefs_tips = 2131820611;
        public static int chip_3d = 2131820612;
        public static int chip_anime = 2131820613;
        public static int chip_cinematic = 2131820614;
        public static int chip_image = 2131820615;
        public static int chip_realistic = 2131820616;
        public static int chip_text = 2131820617;
        public static int chip_video = 2131820618;
        public static int clear_chat = 2131820619;
        public static int continue_button = 2131820639;
        public static int cooking = 2131820640;
        public static int cooking_assistant_title = 2131820641;
        public static int cooking_input_hint = 2131820642;
        public static int cooking_loading = 2131820643;
        public static int cooking_welcome = 2131820644;
        public static int copied_to_clipboard = 2131820645;
        public static int copy_button = 2131820646;
        public static int create_agent_button = 2131820648;
        public static int create_agent_subtitle = 2131820649;
        public static int create_agent_title = 2131820650;
        public static int dashboard_title = 2131820651;
        public static int date_of_birth = 2131820652;
        public static int download_button = 2131820653;
        public static int enter_full_name = 2131820654;
        public static int enter_name_prompt = 2131820655;
        public static int error_idea_empty = 2131820658;
        public static int error_parsing_response = 2131820659;
        public static int error_style_empty = 2131820660;
        public static int error_type_empty = 2131820661;
        public static int fill_all_details = 2131820668;
        public static int full_name = 2131820669;
        public static int generate_image_button = 2131820670;
        public static int generate_prompt_button = 2131820671;
        public static int generate_report = 2131820672;
        public static int generated_prompt_heading = 2131820673;
        public static int health = 2131820674;
        public static int hello_user = 2131820675;
        public static int image_ai = 2131820678;
        public static int image_ai_content_desc = 2131820679;
        public static int image_ai_subtitle = 2131820680;
        public static int image_ai_title = 2131820681;
        public static int image_prompt_hint = 2131820682;
        public static int image_saved_fail = 2131820683;
        public static int image_saved_success = 2131820684;
        public static int ingredients = 2131820685;
        public static int instructions = 2131820686;
        public static int label_best_time = 2131820688;
        public static int label_booking = 2131820689;
        public static int label_budget = 2131820690;
        public static int label_itinerary = 2131820691;
        public static int label_local_tips = 2131820692;
        public static int language_english = 2131820693;
        public static int language_label = 2131820694;
        public static int language_vietnamese = 2131820695;
        public static int legal_section = 2131820696;
        public static int logout_button = 2131820697;
        public static int love_relationships = 2131820698;
        public static int name_hint = 2131820799;
        public static int name_label = 2131820800;
        public static int nav_chat = 2131820804;
        public static int nav_home = 2131820805;
        public static int nav_image_ai = 2131820806;
        public static int nav_profile = 2131820807;
        public static int network_error = 2131820808;
        public static int news = 2131820809;
        public static int personality_profile = 2131820826;
        public static int preferences_section = 2131820827;
        public static int privacy_policy = 2131820828;
        public static int pro_1_model = 2131820829;
        public static int pro_2_model_express = 2131820830;
        public static int profile_section = 2131820831;
        public static int prompt_copied = 2131820832;
        public static int prompt_empty_error = 2131820833;
        public static int prompt_generator_subtitle = 2131820834;
        public static int prompt_generator_title = 2131820835;
        public static int prompt_type_label = 2131820836;
        public static int prompts = 2131820837;
        public static int regenerate_button = 2131820838;
        public static int say_something = 2131820846;
        public static int select_language_title = 2131820851;
        public static int settings_title = 2131820852;
        public static int speech_not_supported = 2131820855;
        public static int style_label = 2131820857;
        public static int terms_of_use = 2131820858;
        public static int travel = 2131820859;
        public static int travel_assistant_title = 2131820860;
        public static int travel_input_hint = 2131820861;
        public static int travel_welcome = 2131820862;
        public static int type_your_message = 2131820863;
        public static int version_label = 2131820864;
        public static int video_ai = 2131820865;
        public static int welcome_subtitle = 2131820867;
        public static int welcome_title = 2131820868;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_Lifenest = 2131886169;
        public static int BottomNavStyle = 2131886368;
        public static int DashboardCard = 2131886372;
        public static int DashboardCardContent = 2131886373;
        public static int DashboardIcon = 2131886374;
        public static int DashboardLabel = 2131886375;
        public static int NumberPickerTheme = 2131886396;
        public static int Theme_Lifenest = 2131886639;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;

        private xml() {
        }
    }

    private R() {
    }
}
