/*
 * Checks the home-screen cover widget from first download to the reader. The kiosk's "All
 * editions" view first brings covers onto disk, then the kiosk is closed. The test then takes the
 * widget host's part: Robolectric's AppWidgetManager shadow creates the widget from
 * StackWidgetProvider, and the test builds StackWidgetService itself to get its RemoteViews
 * factory. A hand-written adapter feeds the factory's items to the widget's StackView. It records
 * each applied item view by item id, so the cover in front can be found, tapped and matched
 * against the edition id the reader was started with.
 */
package com.zaltafen.pmx_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.StackView;

import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.mvpviews.readercontainer.ReaderContainerActivity;
import com.zaltafen.pmx_client.widget.StackWidgetProvider;
import com.zaltafen.pmx_client.widget.StackWidgetService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

/**
 * Job 43: the home-screen widget stacks the covers whose images are on disk, and a tap on a cover
 * opens that edition in the reader.
 */
public class StackWidgetTest extends AppTestBase
{
    /** RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD, which the widget host sets on collection items. */
    private static final int FLAG_COLLECTION_CHILD = 2;

    @Test
    public void widgetStacksTheSavedCoversAndATapOpensTheEdition()
    {
        MainActivity kiosk = openKiosk();
        click(kiosk, "≡");
        click(kiosk, "All editions");
        // Cover images land on disk some time after the edition list opens; up to 15000 is
        // allowed.
        assertTrue(Host.runUntil(() -> !DatabaseHelper.getCoversWithImageOnDisk().isEmpty(), 15000));
        // With the kiosk finished, a reader found later must have been started by the widget tap.
        kiosk.finish();
        Host.step();

        // The system updates the widget; its host then binds the service and shows the factory's
        // items in the stack (the host's RemoteViewsAdapter does not bind under Robolectric).
        AppWidgetManager manager = AppWidgetManager.getInstance(Host.app());
        // createWidget runs the provider for a new widget and inflates widget_layout, from which
        // the StackView is taken.
        int widgetId = shadowOf(manager).createWidget(StackWidgetProvider.class, R.layout.widget_layout);
        StackView stack = shadowOf(manager).getViewFor(widgetId).findViewById(R.id.stackWidgetView);
        Intent intent = new Intent(Host.app(), StackWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The same intent, carrying the widget id, is used to build the service and to ask it for
        // a factory.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(StackWidgetService.class, intent).create().get()
                .onGetViewFactory(intent);
        // onCreate is called by hand before getCount, as a host would call it.
        factory.onCreate();
        assertEquals(DatabaseHelper.getCoversWithImageOnDisk().size(), factory.getCount());
        Map<Long, View> items = new HashMap<>();
        stack.setAdapter(new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                return factory.getCount();
            }

            @Override
            public Object getItem(int position)
            {
                return null;
            }

            @Override
            public long getItemId(int position)
            {
                return factory.getItemId(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                RemoteViews item = factory.getViewAt(position);
                // The flag marks the applied view as a collection item, which RemoteViews requires
                // before it honours fill-in click intents on such items.
                item.addFlags(FLAG_COLLECTION_CHILD);
                View view = item.apply(Host.app(), parent);
                // Views are only applied when the stack asks for them, so they are kept by item id
                // to find the displayed one afterwards.
                items.put(factory.getItemId(position), view);
                return view;
            }
        });
        // getDisplayedChild gives the position of the cover in front; its item id is what the
        // reader's edition id must match.
        long shown = factory.getItemId(stack.getDisplayedChild());
        ImageView cover = items.get(shown).findViewById(R.id.cover_image);
        // A loaded bitmap shows that the cover image was read from disk.
        assertNotNull(((BitmapDrawable) cover.getDrawable()).getBitmap());
        tap(cover);
        assertTrue(Host.runUntil(() -> Host.find(ReaderContainerActivity.class) != null, 10000));
        Intent reader = Host.find(ReaderContainerActivity.class).getIntent();
        // The default of -1 makes the check fail if the edition id extra is missing.
        assertEquals(shown, reader.getLongExtra("intent_key_edition_id", -1));
    }
}
