package com.dalnolor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Every layout inflates on the TV configuration and holds, with the type the code casts to, each
 *  view its code finds by id. activity_main is checked after its ViewStubs are inflated, as the
 *  code does, so the views of view_guide, view_vod, view_pin and view_onboarding are found there. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television")
public class LayoutsTest {

    private static final List<Integer> IN_ACTIVITY = Arrays.asList(R.layout.activity_main,
            R.layout.view_guide, R.layout.view_vod, R.layout.view_pin, R.layout.view_onboarding);

    private static Object[] row(int layout, Class<?> type, int... ids) {
        return new Object[] {layout, type, ids};
    }

    private static final Object[][] TABLE = {
        row(R.layout.activity_main, FrameLayout.class, R.id.video_container),
        row(R.layout.activity_main, ViewGroup.class, R.id.live_ui, R.id.catalog_ui),
        row(R.layout.activity_main, View.class, R.id.splash, R.id.radio_panel, R.id.channel_banner,
                R.id.zap_up, R.id.zap_down, R.id.ban_guide, R.id.ban_last, R.id.ban_retry,
                R.id.menu_search, R.id.tab_live, R.id.tab_search, R.id.profile_ui, R.id.pf_back),
        row(R.layout.activity_main, TextView.class, R.id.vod_subtitles, R.id.radio_name,
                R.id.radio_state, R.id.live_load_txt, R.id.live_clock, R.id.menu_live, R.id.menu_home,
                R.id.menu_movies, R.id.menu_series, R.id.menu_anime, R.id.menu_kids, R.id.menu_avatar,
                R.id.ban_num, R.id.ban_name, R.id.ban_status, R.id.ban_next, R.id.tab_home,
                R.id.tab_movies, R.id.tab_series, R.id.tab_anime, R.id.tab_kids, R.id.tab_avatar,
                R.id.cat_empty, R.id.pf_card_av, R.id.pf_card_name, R.id.pf_card_type,
                R.id.num_display, R.id.net_warn, R.id.splash_msg, R.id.center_tip),
        row(R.layout.activity_main, ImageView.class, R.id.radio_logo, R.id.ban_logo),
        row(R.layout.activity_main, ImageButton.class, R.id.ban_fav),
        row(R.layout.activity_main, EqualizerView.class, R.id.radio_eq),
        row(R.layout.activity_main, LinearLayout.class, R.id.live_load, R.id.pf_nav, R.id.pf_content),
        row(R.layout.activity_main, ProgressBar.class, R.id.ban_prog, R.id.splash_bar),
        row(R.layout.activity_main, RecyclerView.class, R.id.sections_list),
        row(R.layout.view_guide, View.class, R.id.guide_panel, R.id.guide_detail),
        row(R.layout.view_guide, RecyclerView.class, R.id.guide_cats, R.id.guide_strip),
        row(R.layout.view_guide, ProgressBar.class, R.id.guide_loading, R.id.gd_prog),
        row(R.layout.view_guide, TextView.class, R.id.guide_empty, R.id.gd_desc, R.id.gd_fav,
                R.id.gd_initial, R.id.gd_live, R.id.gd_name, R.id.gd_next, R.id.gd_now, R.id.gd_num,
                R.id.gd_watch),
        row(R.layout.view_guide, ImageView.class, R.id.gd_art, R.id.gd_logo),
        row(R.layout.view_onboarding, View.class, R.id.onboarding),
        row(R.layout.view_onboarding, TextView.class, R.id.ob_back, R.id.ob_msg, R.id.ob_next,
                R.id.ob_skip, R.id.ob_step, R.id.ob_title, R.id.ob_type_adult, R.id.ob_type_kids,
                R.id.ob_type_teen),
        row(R.layout.view_onboarding, EditText.class, R.id.ob_profile_name),
        row(R.layout.view_onboarding, LinearLayout.class, R.id.ob_profile_type),
        row(R.layout.view_pin, View.class, R.id.pin_modal, R.id.pin_close, R.id.pin_d0, R.id.pin_d1,
                R.id.pin_d2, R.id.pin_d3),
        row(R.layout.view_pin, TextView.class, R.id.pin_title, R.id.pin_msg),
        row(R.layout.view_pin, GridLayout.class, R.id.pin_keys),
        row(R.layout.view_vod, ViewGroup.class, R.id.vod_ui, R.id.track_popup),
        row(R.layout.view_vod, View.class, R.id.vod_curtain, R.id.vod_ctl, R.id.vp_down_hint,
                R.id.vp_upnext, R.id.vp_back, R.id.vod_retry, R.id.vod_quit, R.id.vod_sheet,
                R.id.vs_close, R.id.season_popup, R.id.vs_rate_row, R.id.vs_rate_main,
                R.id.track_ep_wrap, R.id.track_q_wrap),
        row(R.layout.view_vod, ImageView.class, R.id.vod_seek_veil, R.id.vod_curtain_img,
                R.id.vp_pause, R.id.vs_backdrop),
        row(R.layout.view_vod, ImageButton.class, R.id.vp_restart),
        row(R.layout.view_vod, SeekBar.class, R.id.vp_seek),
        row(R.layout.view_vod, ProgressBar.class, R.id.vp_upnext_bar),
        row(R.layout.view_vod, TextView.class, R.id.vp_restart_lbl, R.id.vp_title, R.id.vp_ep,
                R.id.vp_pos, R.id.vp_dur, R.id.vp_next, R.id.vp_upnext_title, R.id.vp_upnext_sub,
                R.id.vod_loading_txt, R.id.vod_error_msg, R.id.track_sub_preview,
                R.id.track_audio_hdr, R.id.track_sub_lbl, R.id.track_ep_hdr, R.id.track_q_hdr,
                R.id.vs_initial, R.id.vs_title, R.id.vs_meta, R.id.vs_desc, R.id.vs_play, R.id.vs_list,
                R.id.vs_season_sel, R.id.vs_restart, R.id.vs_eps_title, R.id.vs_eps_loading,
                R.id.vs_similar_title),
        row(R.layout.view_vod, LinearLayout.class, R.id.vod_loading, R.id.vod_error,
                R.id.track_audio_row, R.id.track_sub_row, R.id.track_ep_row, R.id.track_q_row,
                R.id.track_ssize_row, R.id.track_scolor_row, R.id.track_sbg_row, R.id.vs_eps_list,
                R.id.season_rows),
        row(R.layout.view_vod, ScrollView.class, R.id.vs_scroll, R.id.season_scroll),
        row(R.layout.view_vod, RecyclerView.class, R.id.vs_similar),
        row(R.layout.dialog_activation, ImageView.class, R.id.act_qr, R.id.act_icon),
        row(R.layout.dialog_activation, LinearLayout.class, R.id.act_qr_box, R.id.act_done),
        row(R.layout.dialog_activation, TextView.class, R.id.act_done_title, R.id.act_done_msg,
                R.id.act_done_url, R.id.act_title, R.id.act_subtitle, R.id.act_intro, R.id.act_url,
                R.id.act_code, R.id.act_status),
        row(R.layout.dialog_activation, Button.class, R.id.act_check, R.id.act_email, R.id.act_cancel),
        row(R.layout.dialog_onboarding, TextView.class, R.id.onb_title, R.id.onb_step, R.id.onb_msg,
                R.id.onb_error),
        row(R.layout.dialog_onboarding, View.class, R.id.onb_email_group, R.id.onb_code_group),
        row(R.layout.dialog_onboarding, EditText.class, R.id.onb_email, R.id.onb_code),
        row(R.layout.dialog_onboarding, Button.class, R.id.onb_primary, R.id.onb_secondary,
                R.id.onb_cancel),
        row(R.layout.dialog_subscription, TextView.class, R.id.sub_title, R.id.sub_msg, R.id.sub_code,
                R.id.sub_retry),
        row(R.layout.dialog_subscription, ImageView.class, R.id.sub_icon),
        row(R.layout.dialog_subscription, View.class, R.id.sub_btn),
        row(R.layout.dialog_avatar, TextView.class, R.id.av_preview, R.id.av_name),
        row(R.layout.dialog_avatar, GridLayout.class, R.id.av_grid),
        row(R.layout.item_banner, ImageView.class, R.id.vban_bg),
        row(R.layout.item_banner, TextView.class, R.id.vban_type, R.id.vban_title, R.id.vban_meta,
                R.id.vban_desc),
        row(R.layout.item_banner, ViewGroup.class, R.id.vban_dots),
        row(R.layout.item_banner, View.class, R.id.vban_play),
        row(R.layout.item_guide_cat, TextView.class, R.id.cat_name),
        row(R.layout.item_guide_row, View.class, R.id.gc_root),
        row(R.layout.item_guide_row, TextView.class, R.id.gc_num, R.id.gc_initial, R.id.gc_name,
                R.id.gc_prog, R.id.gc_next),
        row(R.layout.item_guide_row, ImageView.class, R.id.gc_logo, R.id.gc_star),
        row(R.layout.item_guide_row, ProgressBar.class, R.id.gc_progbar),
        row(R.layout.item_program, ImageView.class, R.id.card_poster, R.id.card_star),
        row(R.layout.item_program, View.class, R.id.card_art_frame),
        row(R.layout.item_program, TextView.class, R.id.card_initial, R.id.card_title, R.id.card_sub),
        row(R.layout.item_vod, ImageView.class, R.id.vod_poster),
        row(R.layout.item_vod, TextView.class, R.id.vod_initial, R.id.vod_title, R.id.vod_score,
                R.id.vod_new, R.id.vod_age, R.id.vod_left),
        row(R.layout.item_vod, ProgressBar.class, R.id.vod_progress),
        row(R.layout.item_section, TextView.class, R.id.section_title, R.id.section_count),
        row(R.layout.item_section, RecyclerView.class, R.id.section_row),
        row(R.layout.item_season, TextView.class, R.id.season_name, R.id.season_check),
        row(R.layout.sheet_program, TextView.class, R.id.sheet_initial, R.id.sheet_title,
                R.id.sheet_kind, R.id.sheet_state, R.id.sheet_desc),
        row(R.layout.sheet_program, ImageButton.class, R.id.sheet_star, R.id.btn_sheet_fav),
        row(R.layout.sheet_program, View.class, R.id.btn_play),
    };

    /** Overlays the code shows on demand (isShowing() reads their visibility): hidden at start. */
    private static final int[] HIDDEN_AT_START = {R.id.radio_panel, R.id.live_load, R.id.catalog_ui,
        R.id.profile_ui, R.id.num_display, R.id.net_warn, R.id.center_tip, R.id.guide_panel,
        R.id.onboarding, R.id.pin_modal, R.id.vod_ui, R.id.vod_loading, R.id.vod_error,
        R.id.vod_curtain, R.id.track_popup, R.id.vod_sheet, R.id.season_popup};

    @Test
    public void everyLayoutInflatesWithTheViewsItsCodeFinds() {
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        a.setContentView(R.layout.activity_main);
        for (int stub : new int[] {R.id.guide_stub, R.id.vod_stub, R.id.pin_stub, R.id.onboarding_stub}) {
            ((ViewStub) a.findViewById(stub)).inflate();
        }
        Map<Integer, View> roots = new HashMap<>();
        ViewGroup parent = new FrameLayout(a);
        for (Object[] r : TABLE) {
            int layout = (int) r[0];
            Class<?> type = (Class<?>) r[1];
            // SectionAdapter inflates the cards with the application context.
            View root = IN_ACTIVITY.contains(layout) ? a.getWindow().getDecorView()
                    : roots.computeIfAbsent(layout, l -> LayoutInflater.from(
                            l == R.layout.item_vod || l == R.layout.item_program ? a.getApplicationContext() : a)
                            .inflate(l, parent, false));
            String where = a.getResources().getResourceEntryName(layout) + ": ";
            for (int id : (int[]) r[2]) {
                View v = root.findViewById(id);
                String name = where + a.getResources().getResourceEntryName(id);
                assertNotNull(name, v);
                assertTrue(name + " is " + v.getClass().getSimpleName(), type.isInstance(v));
            }
        }
        assertEquals(View.VISIBLE, a.findViewById(R.id.splash).getVisibility());
        for (int id : HIDDEN_AT_START) {
            assertEquals(a.getResources().getResourceEntryName(id), View.GONE, a.findViewById(id).getVisibility());
        }
        // TrackPanel lifts and caps the card it finds as track_popup's first child.
        assertNotNull(((ViewGroup) a.findViewById(R.id.track_popup)).getChildAt(0));
    }
}
