package net.mitazo.butterflies.india;

import static net.mitazo.butterflies.india.BrowseTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import net.mitazo.butterflies.india.fragments.RecordGalleryFragment;
import net.mitazo.butterflies.india.fragments.RecordInfoFragment;

public class RecordDetailTest extends AppTestCase {

    @Test
    public void recordDetail() throws Exception {
        startServer();
        database().getWritableDatabase().execSQL("UPDATE records SET videoid = 'vid1' WHERE recordid = 1");
        RecordDetailActivity detail = Robolectric.buildActivity(RecordDetailActivity.class,
                new Intent(app(), RecordDetailActivity.class).putExtra("key", "1")).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("NAME " + ((TextView) detail.findViewById(R.id.txtRecordName)).getText());
        List<Fragment> frags = detail.getSupportFragmentManager().getFragments();
        System.out.println("FRAGS " + frags);
        RecyclerView info = (RecyclerView) frags.get(0).getView();
        layout(info);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < info.getAdapter().getItemCount(); i++) {
            View card = info.findViewHolderForAdapterPosition(i).itemView;
            TextView label = card.findViewById(R.id.label);
            labels.add(label == null ? "?" : label.getText().toString());
        }
        System.out.println("LABELS " + labels);
        RecordGalleryFragment gallery = (RecordGalleryFragment) frags.get(1);
        RecyclerView photos = gallery.getView().findViewById(R.id.item_list);
        waitFor(() -> photos.getAdapter().getItemCount() > 0);
        System.out.println("PHOTOS " + photos.getAdapter().getItemCount());
        click(photos, photos.getAdapter().getItemCount() - 1);
        System.out.println("VIDEO " + shadowOf(detail).getNextStartedActivity());
        detail.findViewById(R.id.float_menu_item1).performClick();
        System.out.println("FAV " + database().getIdList());
        detail.findViewById(R.id.float_menu_item4).performClick();
        System.out.println("WEB " + shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void favourites() throws Exception {
        database().addToSaved("2");
        database().addToSaved("5");
        NavigationActivity home = startApp(2);
        RecyclerView list = listOf(shown(home));
        System.out.println("FAVS " + texts(list, R.id.text1));
        search(home, "Crow");
        System.out.println("FAVS " + texts(list, R.id.text1));
        home.onBackPressed();
        ShadowLooper.idleMainLooper();
        System.out.println("FAVS " + texts(list, R.id.text1));
    }

    @Test
    public void observed() throws Exception {
        database().insertGroup(new net.mitazo.butterflies.india.model.Checklist(-1, "", "L1001", "2024-05-01 08:00:00", ""),
                java.util.Arrays.asList(new net.mitazo.butterflies.india.model.RecordSummary(-1, "3", "Common Jezebel", "", 2, "", true),
                        new net.mitazo.butterflies.india.model.RecordSummary(-1, "4", "Plain Tiger", "", 1, "", true)));
        NavigationActivity home = startApp(17);
        Intent next = shadowOf(home).getNextStartedActivity();
        System.out.println("NEXT " + next);
        ObservedSpeciesListActivity obs = Robolectric.buildActivity(ObservedSpeciesListActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = listOf(obs.getSupportFragmentManager().getFragments().get(0));
        System.out.println("OBS " + texts(list, R.id.text1));
        search(obs, "Tiger");
        System.out.println("OBS " + texts(list, R.id.text1));
        ((ViewPager) obs.findViewById(R.id.viewpager)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        System.out.println("OBSNT " + texts(listOf(obs.getSupportFragmentManager().getFragments().get(1)), R.id.text1));
    }

    @Test
    public void links() throws Exception {
        NavigationActivity home = startApp(13);
        RecyclerView list = listOf(shown(home));
        System.out.println("LINKS " + texts(list, R.id.text1));
        click(list, 0);
        System.out.println("L0 " + shadowOf(home).getNextStartedActivity());
        click(list, 1);
        System.out.println("L1 " + shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void apps() throws Exception {
        NavigationActivity home = startApp(18);
        RecyclerView list = listOf(shown(home));
        System.out.println("APPS " + texts(list, R.id.text1));
        click(list, 0);
        System.out.println("A0 " + shadowOf(home).getNextStartedActivity());
        shadowOf(app()).checkActivities(true);
        click(list, 1);
        System.out.println("A1 " + shadowOf(home).getNextStartedActivity() + " " + org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void about() throws Exception {
        NavigationActivity home = startApp(11);
        Intent next = shadowOf(home).getNextStartedActivity();
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, next).setup().get();
        System.out.println("ABOUT " + ((TextView) about.findViewById(R.id.tvVersion)).getText() + " " + ((TextView) about.findViewById(R.id.tvDeveloper)).getText());
        RecyclerView list = about.findViewById(R.id.item_list);
        for (int i = 0; i < 5; i++) {
            click(list, i);
            System.out.println("AB" + i + " " + shadowOf(about).getNextStartedActivity());
        }
    }
}
