package com.dalnolor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The packaged resource table gives every resource the id that the hand-written R.java files name. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void handWrittenIdsResolveInThePackagedTable() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Resources res = c.getResources();
        View root = LayoutInflater.from(c).inflate(R.layout.activity_main, null);
        assertNotNull(root.findViewById(R.id.video_container));
        assertEquals("video_container", res.getResourceEntryName(R.id.video_container));
        assertEquals("activity_main", res.getResourceEntryName(R.layout.activity_main));
        assertFalse(c.getString(R.string.app_name).isEmpty());

        // Every other R field names its own resource, or the build's placeholder while none exists yet.
        List<String> wrong = new ArrayList<>();
        for (Class<?> r : new Class<?>[] {R.class, androidx.recyclerview.R.class}) {
            for (Class<?> type : r.getDeclaredClasses()) {
                if (type.getSimpleName().equals("styleable")) continue;
                for (Field f : type.getDeclaredFields()) {
                    if (f.getType() != int.class) continue;
                    int id = f.getInt(null);
                    String name;
                    try {
                        name = res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id);
                    } catch (Resources.NotFoundException e) {
                        name = "(none)";
                    }
                    String want = type.getSimpleName() + "/" + f.getName();
                    if (!name.equals(want) && !name.equals(type.getSimpleName() + "/zz_aapt_missing_" + f.getName()))
                        wrong.add(String.format("%s 0x%08x is %s", want, id, name));
                }
            }
        }
        assertTrue("R.java and the resource table disagree: " + wrong, wrong.isEmpty());
    }
}
