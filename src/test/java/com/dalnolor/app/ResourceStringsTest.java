package com.dalnolor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's strings with arguments format with the values and types their callers pass. */
@RunWith(RobolectricTestRunner.class)
public class ResourceStringsTest {
    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    /** Formats like the caller does; every argument must show up in the text. */
    private void formats(int id, Object... args) {
        String s = res.getString(id, args);
        for (Object a : args) assertTrue(res.getResourceEntryName(id) + ": " + s, s.contains(String.valueOf(a)));
    }

    @Test
    public void intArgumentsFormat() {
        formats(R.string.account_devices_value, 2, 3);
        for (int id : new int[]{R.string.act_linked_day, R.string.act_linked_days, R.string.onb_trial_day,
                R.string.onb_trial_days, R.string.episode_default, R.string.msg_channel_format,
                R.string.msg_retry_attempt, R.string.msg_sync_done, R.string.ob_step_format, R.string.msg_pin_wrong,
                R.string.milista_channels_sub, R.string.milista_titles_sub, R.string.milista_continue_sub,
                R.string.milista_history_sub, R.string.track_number, R.string.vod_left_min,
                R.string.vod_season_label, R.string.vod_season_pick}) {
            formats(id, 37);
        }
        formats(R.string.vod_upnext_in, 29, 6);
        assertTrue(res.getQuantityString(R.plurals.acct_days_left, 1, 1).contains("1"));
        assertTrue(res.getQuantityString(R.plurals.acct_days_left, 12, 12).contains("12"));
        // The live listener puts the banner back to "En vivo" only while its text starts with
        // "Reconectando", so the retry text has to start that way.
        assertTrue(res.getString(R.string.msg_retry_attempt, 2).startsWith("Reconectando"));
    }

    @Test
    public void textArgumentsFormat() {
        for (int id : new int[]{R.string.account_open_hint, R.string.account_tv_last_seen,
                R.string.account_tv_remove_title, R.string.account_until, R.string.act_done_url,
                R.string.msg_radio_prefix, R.string.guide_now, R.string.msg_after, R.string.msg_next_program,
                R.string.sub_expired_customer, R.string.sub_suspended_customer, R.string.sub_no_plan_msg,
                R.string.sub_grace_date, R.string.settings_share_text, R.string.settings_share_chooser,
                R.string.settings_share_title, R.string.guide_block_title, R.string.msg_channel_not_found_code,
                R.string.msg_invalid_signature, R.string.msg_loading_category, R.string.tab_saved_offline,
                R.string.tab_load_failed, R.string.tab_empty, R.string.msg_searching_title, R.string.onb_dev_note,
                R.string.onb_existing_msg, R.string.onb_new_msg, R.string.onb_done_url,
                R.string.profile_delete_msg, R.string.profile_switched, R.string.msg_profile_created,
                R.string.settings_performance_tip, R.string.settings_render_tip, R.string.settings_sub_size_tip,
                R.string.settings_sub_color_tip, R.string.settings_sub_bg_tip}) {
            formats(id, "Valor");
        }
        // The parental screen passes the CharSequence that DateFormat.format returns.
        formats(R.string.parental_last_fail, android.text.format.DateFormat.format("dd/MM HH:mm", 0L));
    }

    @Test
    public void namesCoverEveryChoice() {
        // One name per entry of MainActivity's SUB_SIZES, SUB_COLORS and SUB_BGS.
        assertEquals(4, res.getStringArray(R.array.sub_size_names).length);
        assertEquals(4, res.getStringArray(R.array.sub_color_names).length);
        assertEquals(3, res.getStringArray(R.array.sub_bg_names).length);
        // pf_decode is clamped to 0..2, pf_render picks TextureView or SurfaceView (1), aspect modes are 0..3.
        assertEquals(3, res.getStringArray(R.array.decode_names).length);
        assertEquals(2, res.getStringArray(R.array.render_names).length);
        assertEquals(4, res.getStringArray(R.array.aspect_names).length);
    }
}
