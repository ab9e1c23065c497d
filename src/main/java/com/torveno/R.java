package com.torveno;

public final class R {

    private R() {
    }

    public static final class color {

        public static int accent = 0x7F060019;

        public static int background = 0x7F06001E;

        public static int badge = 0x7F060023;

        public static int bubble_received = 0x7F06002E;

        public static int bubble_sent = 0x7F06002F;

        public static int bubble_text = 0x7F060030;

        public static int card_surface = 0x7F060035;

        public static int chat_item_bg = 0x7F06003A;

        public static int hint_text = 0x7F060072;

        public static int input_bar_bg = 0x7F060073;

        public static int link_domain = 0x7F060074;

        public static int link_preview_bg = 0x7F060075;

        public static int link_preview_stroke = 0x7F060076;

        public static int link_title = 0x7F060077;

        public static int pending_banner_bg = 0x7F060306;

        public static int primary = 0x7F060307;

        public static int primary_dark = 0x7F060308;

        public static int radio_button_tint = 0x7F060311;

        public static int reaction_pill_bg = 0x7F060312;

        public static int reaction_pill_mine_bg = 0x7F060313;

        public static int reaction_pill_stroke = 0x7F060314;

        public static int recording_bar_bg = 0x7F060315;

        public static int recording_text = 0x7F060316;

        public static int reply_bar_bg = 0x7F060317;

        public static int reply_quote_bg = 0x7F060318;

        public static int switch_thumb_tint = 0x7F060325;

        public static int switch_track_tint = 0x7F060326;

        public static int text_on_primary = 0x7F060327;

        public static int text_primary = 0x7F060328;

        public static int text_secondary = 0x7F060329;

        public static int toolbar_subtitle = 0x7F06032A;

        public static int typing_bar_bg = 0x7F06032D;

        private color() {
        }
    }

    public static final class drawable {

        public static int bg_audio_play_circle = 0x7F080079;

        public static int bg_avatar_circle = 0x7F08007A;

        public static int bg_badge = 0x7F08007B;

        public static int bg_bubble_received = 0x7F08007C;

        public static int bg_bubble_sent = 0x7F08007D;

        public static int bg_link_preview = 0x7F08007E;

        public static int bg_play_overlay = 0x7F08007F;

        public static int bg_reaction_pill = 0x7F080080;

        public static int bg_reaction_pill_mine = 0x7F080081;

        public static int bg_reply_quote = 0x7F080082;

        public static int ic_audio_mic = 0x7F0800E2;

        public static int ic_audio_pause = 0x7F0800E3;

        public static int ic_audio_play = 0x7F0800E4;

        public static int ic_avatar_default = 0x7F0800E5;

        public static int ic_launcher = 0x7F0800EF;

        public static int ic_more_vert = 0x7F0800F3;

        public static int ic_msg_check_double = 0x7F0800F4;

        public static int ic_msg_check_one = 0x7F0800F5;

        public static int ic_msg_check_read = 0x7F0800F6;

        public static int ic_msg_clock = 0x7F0800F7;

        public static int ic_reply = 0x7F0800FC;

        public static int ic_settings = 0x7F0800FE;

        public static int typing_dot_circle = 0x7F08014A;

        private drawable() {
        }
    }

    public static final class id {

        public static int action_clear = 0x7F0A003B;

        public static int action_delete_contact = 0x7F0A003E;

        public static int action_logout = 0x7F0A0041;

        public static int action_profile = 0x7F0A0047;

        public static int action_settings = 0x7F0A0048;

        public static int audioWaveform = 0x7F0A0059;

        public static int badgeUnread = 0x7F0A005E;

        public static int btnAttach = 0x7F0A006F;

        public static int btnCancelReply = 0x7F0A0070;

        public static int btnChangePhoto = 0x7F0A0071;

        public static int btnLogin = 0x7F0A0072;

        public static int btnMic = 0x7F0A0073;

        public static int btnMore = 0x7F0A0074;

        public static int btnPlayAudio = 0x7F0A0075;

        public static int btnRegister = 0x7F0A0076;

        public static int btnSaveProfile = 0x7F0A0077;

        public static int btnSaveSettings = 0x7F0A0078;

        public static int btnSend = 0x7F0A0079;

        public static int btnSettings = 0x7F0A007A;

        public static int btnSingleView = 0x7F0A007B;

        public static int btnUnlock = 0x7F0A007C;

        public static int bubbleContainer = 0x7F0A007D;

        public static int columnBubble = 0x7F0A0096;

        public static int editMessage = 0x7F0A00C9;

        public static int editNickname = 0x7F0A00CA;

        public static int editPassword = 0x7F0A00CB;

        public static int editPin = 0x7F0A00CC;

        public static int editPinSetting = 0x7F0A00CD;

        public static int fabAddContact = 0x7F0A010C;

        public static int iconLinkPlay = 0x7F0A0132;

        public static int iconStatus = 0x7F0A0133;

        public static int iconSwipeReply = 0x7F0A0134;

        public static int iconVideoPlay = 0x7F0A0135;

        public static int imageAvatar = 0x7F0A013B;

        public static int imageChatPhoto = 0x7F0A013C;

        public static int imageChatVideoThumb = 0x7F0A013D;

        public static int imageContactAvatar = 0x7F0A013E;

        public static int imageFull = 0x7F0A013F;

        public static int imageLinkThumb = 0x7F0A0140;

        public static int imageProfileAvatar = 0x7F0A0141;

        public static int layoutAudio = 0x7F0A014F;

        public static int layoutChatVideo = 0x7F0A0150;

        public static int layoutLinkPreview = 0x7F0A0151;

        public static int layoutPin = 0x7F0A0152;

        public static int layoutReactionsInner = 0x7F0A0153;

        public static int layoutRecording = 0x7F0A0154;

        public static int layoutReplyBar = 0x7F0A0155;

        public static int layoutReplyQuote = 0x7F0A0156;

        public static int layoutSingleViewDuration = 0x7F0A0157;

        public static int layoutTypingIndicator = 0x7F0A0158;

        public static int playerView = 0x7F0A01D2;

        public static int progressLinkWatch = 0x7F0A01D7;

        public static int progressLoading = 0x7F0A01D8;

        public static int progressUpload = 0x7F0A01D9;

        public static int radioDuration1 = 0x7F0A01DD;

        public static int radioDuration10 = 0x7F0A01DE;

        public static int radioDuration5 = 0x7F0A01DF;

        public static int radioPhotoNormal = 0x7F0A01E0;

        public static int radioPhotoSingleView = 0x7F0A01E1;

        public static int radioPhotoType = 0x7F0A01E2;

        public static int radioVideoNormal = 0x7F0A01E3;

        public static int radioVideoSingleView = 0x7F0A01E4;

        public static int radioVideoType = 0x7F0A01E5;

        public static int radioViewDuration = 0x7F0A01E6;

        public static int recyclerChats = 0x7F0A01E9;

        public static int recyclerMessages = 0x7F0A01EA;

        public static int scrollReactions = 0x7F0A01FB;

        public static int switchCompressPhoto = 0x7F0A0234;

        public static int switchCompressVideo = 0x7F0A0235;

        public static int switchDarkMode = 0x7F0A0236;

        public static int switchNotifications = 0x7F0A0237;

        public static int switchPinLock = 0x7F0A0238;

        public static int tag_link_image_url = 0x7F0A023E;

        public static int tag_link_preview_key = 0x7F0A023F;

        public static int textAudioDuration = 0x7F0A024B;

        public static int textContactName = 0x7F0A024C;

        public static int textContactStatus = 0x7F0A024D;

        public static int textContent = 0x7F0A024E;

        public static int textError = 0x7F0A0250;

        public static int textLastMessage = 0x7F0A0251;

        public static int textLinkDescription = 0x7F0A0252;

        public static int textLinkDomain = 0x7F0A0253;

        public static int textLinkTitle = 0x7F0A0254;

        public static int textNickname = 0x7F0A0255;

        public static int textPendingBanner = 0x7F0A0256;

        public static int textPinError = 0x7F0A0257;

        public static int textPinSetup = 0x7F0A0258;

        public static int textRecordingTime = 0x7F0A0259;

        public static int textReplyAuthor = 0x7F0A025A;

        public static int textReplyBarAuthor = 0x7F0A025B;

        public static int textReplyBarPreview = 0x7F0A025C;

        public static int textReplyPreview = 0x7F0A025D;

        public static int textTime = 0x7F0A0261;

        public static int textTimer = 0x7F0A0262;

        public static int textUploadLabel = 0x7F0A0264;

        public static int textVideoDuration = 0x7F0A0265;

        public static int toolbar = 0x7F0A0275;

        public static int toolbarChat = 0x7F0A0276;

        public static int toolbarLinkWatch = 0x7F0A0277;

        public static int toolbarLock = 0x7F0A0278;

        public static int toolbarProfile = 0x7F0A0279;

        public static int toolbarSettings = 0x7F0A027A;

        public static int typingDot1 = 0x7F0A0286;

        public static int typingDot2 = 0x7F0A0287;

        public static int typingDot3 = 0x7F0A0288;

        public static int webLinkWatch = 0x7F0A0298;

        private id() {
        }
    }

    public static final class layout {

        public static int activity_chat = 0x7F0D001C;

        public static int activity_chat_list = 0x7F0D001D;

        public static int activity_link_watch = 0x7F0D001E;

        public static int activity_lock = 0x7F0D001F;

        public static int activity_login = 0x7F0D0020;

        public static int activity_profile = 0x7F0D0021;

        public static int activity_settings = 0x7F0D0022;

        public static int activity_single_view = 0x7F0D0023;

        public static int chat_toolbar_contact = 0x7F0D0026;

        public static int dialog_send_photo = 0x7F0D0037;

        public static int dialog_send_video = 0x7F0D0038;

        public static int item_chat = 0x7F0D0045;

        public static int item_message_received = 0x7F0D0046;

        public static int item_message_sent = 0x7F0D0047;

        public static int item_message_uploading = 0x7F0D0048;

        public static int layout_chat_audio = 0x7F0D0049;

        public static int layout_chat_photo = 0x7F0D004A;

        public static int layout_chat_video = 0x7F0D004B;

        public static int layout_link_preview_card = 0x7F0D004C;

        private layout() {
        }
    }

    public static final class menu {

        public static int menu_chat = 0x7F0F0000;

        public static int menu_chat_list = 0x7F0F0001;

        public static int menu_lock = 0x7F0F0002;

        public static int menu_more = 0x7F0F0003;

        private menu() {
        }
    }

    public static final class string {

        public static int accept_contact = 0x7F11001B;

        public static int add_contact = 0x7F11001C;

        public static int app_locked = 0x7F11001E;

        public static int app_name = 0x7F11001F;

        public static int attach_camera = 0x7F110021;

        public static int attach_media = 0x7F110022;

        public static int attach_photo = 0x7F110023;

        public static int attach_video = 0x7F110024;

        public static int attach_video_camera = 0x7F110025;

        public static int audio_permission_denied = 0x7F110026;

        public static int audio_too_short = 0x7F110027;

        public static int camera = 0x7F110035;

        public static int camera_permission_denied = 0x7F110036;

        public static int cancel_reply = 0x7F110037;

        public static int change_photo = 0x7F110038;

        public static int chats = 0x7F11003C;

        public static int clear_chat = 0x7F11003D;

        public static int compress_photo = 0x7F11003F;

        public static int compress_video = 0x7F110040;

        public static int contact_deleted = 0x7F110041;

        public static int dark_mode_hint = 0x7F110043;

        public static int dark_mode_toggle = 0x7F110044;

        public static int delete_contact = 0x7F110045;

        public static int delete_contact_confirm = 0x7F110046;

        public static int fetching_link_preview = 0x7F110083;

        public static int from_sender = 0x7F110084;

        public static int gallery = 0x7F110085;

        public static int hold_to_record = 0x7F110087;

        public static int link_open_failed = 0x7F11008A;

        public static int link_play_video = 0x7F11008B;

        public static int link_preview_image = 0x7F11008C;

        public static int link_watch_title = 0x7F11008D;

        public static int lock_code_hint = 0x7F11008E;

        public static int lock_enter_title = 0x7F11008F;

        public static int login = 0x7F110090;

        public static int logout = 0x7F110091;

        public static int message_status = 0x7F1100B8;

        public static int more_options = 0x7F1100B9;

        public static int my_profile = 0x7F1100F8;

        public static int new_message = 0x7F1100F9;

        public static int nickname = 0x7F1100FA;

        public static int no_messages_yet = 0x7F1100FB;

        public static int notifications = 0x7F1100FC;

        public static int notifications_hint = 0x7F1100FD;

        public static int notifications_toggle = 0x7F1100FE;

        public static int password = 0x7F1100FF;

        public static int pause_audio = 0x7F110105;

        public static int pending_contact = 0x7F110106;

        public static int photo_message = 0x7F110107;

        public static int photo_sent = 0x7F110108;

        public static int photo_type_normal = 0x7F110109;

        public static int photo_type_single_view = 0x7F11010A;

        public static int pin_hint = 0x7F11010B;

        public static int pin_lock = 0x7F11010C;

        public static int pin_lock_hint = 0x7F11010D;

        public static int pin_required = 0x7F11010E;

        public static int pin_setup_hint = 0x7F11010F;

        public static int play_audio = 0x7F110110;

        public static int play_video = 0x7F110111;

        public static int preparing_video = 0x7F110112;

        public static int reaction_pick_title = 0x7F110113;

        public static int reaction_remove = 0x7F110114;

        public static int recording_audio = 0x7F110115;

        public static int recording_time = 0x7F110116;

        public static int register = 0x7F110117;

        public static int reply_audio_preview = 0x7F110118;

        public static int reply_link_preview = 0x7F110119;

        public static int reply_message = 0x7F11011A;

        public static int reply_photo_preview = 0x7F11011B;

        public static int reply_video_preview = 0x7F11011C;

        public static int reply_you = 0x7F11011D;

        public static int save = 0x7F11011E;

        public static int save_profile = 0x7F11011F;

        public static int search_nickname = 0x7F110121;

        public static int send = 0x7F110125;

        public static int send_photo = 0x7F110126;

        public static int send_photo_options = 0x7F110127;

        public static int send_video = 0x7F110128;

        public static int send_video_options = 0x7F110129;

        public static int sending_message = 0x7F11012A;

        public static int settings = 0x7F11012B;

        public static int share_pick_contact = 0x7F11012C;

        public static int share_to_chat = 0x7F11012D;

        public static int single_view_duration_1 = 0x7F110130;

        public static int single_view_duration_10 = 0x7F110131;

        public static int single_view_duration_5 = 0x7F110132;

        public static int single_view_duration_label = 0x7F110133;

        public static int single_view_expired = 0x7F110134;

        public static int single_view_seen = 0x7F110135;

        public static int single_view_sent = 0x7F110136;

        public static int single_view_video_you_sent = 0x7F110137;

        public static int single_view_you_sent = 0x7F110138;

        public static int status_online = 0x7F11013A;

        public static int swipe_to_reply = 0x7F11013B;

        public static int type_message = 0x7F11013C;

        public static int typing_dots = 0x7F11013D;

        public static int typing_indicator = 0x7F11013E;

        public static int unlock = 0x7F11013F;

        public static int update_available_title = 0x7F110140;

        public static int update_default_message = 0x7F110141;

        public static int update_download = 0x7F110142;

        public static int update_later = 0x7F110143;

        public static int update_required_title = 0x7F110144;

        public static int update_version_label = 0x7F110145;

        public static int upload_finishing = 0x7F110146;

        public static int uploading_audio = 0x7F110147;

        public static int uploading_audio_percent = 0x7F110148;

        public static int uploading_photo = 0x7F110149;

        public static int uploading_photo_percent = 0x7F11014A;

        public static int uploading_video_percent = 0x7F11014B;

        public static int video_message = 0x7F11014C;

        public static int video_sent = 0x7F11014D;

        public static int video_single_view_hint = 0x7F11014E;

        public static int video_too_long = 0x7F11014F;

        public static int video_type_normal = 0x7F110150;

        public static int video_type_single_view = 0x7F110151;

        public static int view_once = 0x7F110152;

        public static int view_once_seconds = 0x7F110153;

        public static int view_video_once = 0x7F110154;

        public static int view_video_once_seconds = 0x7F110155;

        public static int waiting_contact_accept = 0x7F110156;

        public static int wrong_pin = 0x7F110157;

        private string() {
        }
    }

    public static final class style {

        public static int ShapeAppearance_Rondonia_Circle = 0x7F1201A0;

        public static int ThemeOverlay_Rondonia_AlertDialog = 0x7F12030C;

        public static int Theme_Rondonia = 0x7F120297;

        public static int Theme_Rondonia_Fullscreen = 0x7F120298;

        public static int Theme_Rondonia_LinkLauncher = 0x7F120299;

        private style() {
        }
    }

    public static final class xml {

        public static int file_paths = 0x7F140000;

        public static int network_security_config = 0x7F140002;

        private xml() {
        }
    }
}
