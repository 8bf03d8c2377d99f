package tv.danmaku.ijk.media.player;

/**
 * <p>ijkplayer模块使用的资源ID</p>
 */
public final class R
{
    public static final class string
    {
        public static final int N_A = 2131165232;
        public static final int TrackType_audio=2131165233;
        public static final int TrackType_metadata=2131165234;
        public static final int TrackType_subtitle=2131165235;
        public static final int TrackType_timedtext=2131165236;
        public static final int TrackType_unknown=2131165237;
        public static final int TrackType_video=2131165238;
        public static final int VideoView_ar_16_9_fit_parent=2131165239;
        public static final int VideoView_ar_4_3_fit_parent=2131165240;
        public static final int VideoView_ar_aspect_fill_parent=2131165241;
        public static final int VideoView_ar_aspect_fit_parent=2131165242;
        public static final int VideoView_ar_aspect_wrap_content=2131165243;
        public static final int VideoView_ar_match_parent=2131165244;
        public static final int VideoView_error_button=2131165245;
        public static final int VideoView_error_text_invalid_progressive_playback=2131165246;
        public static final int VideoView_error_text_unknown=2131165247;
        public static final int VideoView_player_AndroidMediaPlayer=2131165248;
        public static final int VideoView_player_IjkExoMediaPlayer=2131165249;
        public static final int VideoView_player_IjkMediaPlayer=2131165250;
        public static final int VideoView_player_none=2131165251;
        public static final int VideoView_render_none=2131165252;
        public static final int VideoView_render_surface_view=2131165253;
        public static final int VideoView_render_texture_view=2131165254;
        public static final int a_cache=2131165255;
        public static final int bit_rate=2131165269;
        public static final int close=2131165270;
        public static final int exit=2131165271;
        public static final int fps=2131165272;
        public static final int ijkplayer_dummy=2131165273;
        public static final int load_cost=2131165274;
        public static final int media_information=2131165276;
        public static final int mi__selected_audio_track=2131165277;
        public static final int mi__selected_video_track=2131165278;
        public static final int mi_bit_rate=2131165279;
        public static final int mi_channels=2131165280;
        public static final int mi_codec=2131165281;
        public static final int mi_frame_rate=2131165282;
        public static final int mi_language=2131165283;
        public static final int mi_length=2131165284;
        public static final int mi_media=2131165285;
        public static final int mi_pixel_format=2131165286;
        public static final int mi_player=2131165287;
        public static final int mi_profile_level=2131165288;
        public static final int mi_resolution=2131165289;
        public static final int mi_sample_rate=2131165290;
        public static final int mi_stream_fmt1=2131165291;
        public static final int mi_type=2131165292;
        public static final int pref_key_enable_background_play=2131165294;
        public static final int pref_key_enable_detached_surface_texture=2131165295;
        public static final int pref_key_enable_no_view=2131165296;
        public static final int pref_key_enable_surface_view=2131165297;
        public static final int pref_key_enable_texture_view=2131165298;
        public static final int pref_key_last_directory=2131165299;
        public static final int pref_key_media_codec_handle_resolution_change=2131165300;
        public static final int pref_key_pixel_format=2131165301;
        public static final int pref_key_player=2131165302;
        public static final int pref_key_using_android_player=2131165303;
        public static final int pref_key_using_media_codec=2131165304;
        public static final int pref_key_using_media_codec_auto_rotate=2131165305;
        public static final int pref_key_using_mediadatasource=2131165306;
        public static final int pref_key_using_opensl_es=2131165307;
        public static final int pref_summary_enable_background_play=2131165308;
        public static final int pref_summary_enable_detached_surface_texture=2131165309;
        public static final int pref_summary_enable_no_view=2131165310;
        public static final int pref_summary_enable_surface_view=2131165311;
        public static final int pref_summary_enable_texture_view=2131165312;
        public static final int pref_summary_media_codec_handle_resolution_change=2131165313;
        public static final int pref_summary_using_android_player=2131165314;
        public static final int pref_summary_using_media_codec=2131165315;
        public static final int pref_summary_using_media_codec_auto_rotate=2131165316;
        public static final int pref_summary_using_mediadatasource=2131165317;
        public static final int pref_summary_using_opensl_es=2131165318;
        public static final int pref_title_enable_background_play=2131165319;
        public static final int pref_title_enable_detached_surface_texture=2131165320;
        public static final int pref_title_enable_no_view=2131165321;
        public static final int pref_title_enable_surface_view=2131165322;
        public static final int pref_title_enable_texture_view=2131165323;
        public static final int pref_title_general=2131165324;
        public static final int pref_title_ijkplayer_audio=2131165325;
        public static final int pref_title_ijkplayer_video=2131165326;
        public static final int pref_title_media_codec_handle_resolution_change=2131165327;
        public static final int pref_title_misc=2131165328;
        public static final int pref_title_pixel_format=2131165329;
        public static final int pref_title_player=2131165330;
        public static final int pref_title_render_view=2131165331;
        public static final int pref_title_using_android_player=2131165332;
        public static final int pref_title_using_media_codec=2131165333;
        public static final int pref_title_using_media_codec_auto_rotate=2131165334;
        public static final int pref_title_using_mediadatasource=2131165335;
        public static final int pref_title_using_opensl_es=2131165336;
        public static final int recent=2131165337;
        public static final int sample=2131165338;
        public static final int seek_cost=2131165339;
        public static final int seek_load_cost=2131165340;
        public static final int settings=2131165341;
        public static final int show_info=2131165342;
        public static final int tcp_speed=2131165343;
        public static final int toggle_player=2131165345;
        public static final int toggle_ratio=2131165346;
        public static final int toggle_render=2131165347;
        public static final int tracks=2131165348;
        public static final int v_cache=2131165350;
        public static final int vdec=2131165351;
    }
    public static final class array
    {
        public static final int pref_entries_pixel_format=2131492865;
        public static final int pref_entries_player=2131492866;
        public static final int pref_entry_summaries_pixel_format=2131492867;
        public static final int pref_entry_summaries_player=2131492868;
        public static final int pref_entry_values_pixel_format=2131492869;
        public static final int pref_entry_values_player=2131492870;
    }
}
