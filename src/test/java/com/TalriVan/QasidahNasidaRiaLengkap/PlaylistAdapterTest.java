/*
 * Builds a three-track Playlist, gives it to a PlaylistAdapter inside a RecyclerView, and lays the
 * list out at 480x800 so that all rows are bound as child views. The test class is itself the
 * click and long-click listener and keeps the last position and menu it was given. The second test
 * compares those with the row it touched. The first test checks titles, descriptions and the state
 * icon of the current row under each playback state.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ContextThemeWrapper;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener {
    /**
     * Row layouts are inflated with AppTheme applied.
     */
    private final ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    private final RecyclerView list = new RecyclerView(context);
    /**
     * Stays -1 until a row is clicked, a value no row has, so a missed click shows.
     */
    private int clicked = -1;
    private int menuPosition = -1;
    private ContextMenu menu;

    @Override
    public void onItemClick(int position) {
        clicked = position;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        this.menu = menu;
        menuPosition = position;
    }

    private Playlist show(int current, AudioService.PlaybackState state) {
        // Three files but only two titles, one of them empty, and one description, so rows 1 and 2
        // exercise the fallbacks.
        Playlist playlist = new Playlist.PlaylistBuilder("Audio332469/rows", null).addTracks(
            new String[] {"01.wav", "02.wav", "03.wav"}, new String[] {"Tone 1", ""}, new String[] {"First"}, null).build();
        // Index and state are set before the adapter is made, so binding already sees them.
        playlist.setCurrentIndex(current);
        playlist.playerState = state;
        // A new layout manager and adapter on every call, so each show rebinds all rows from
        // scratch.
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new PlaylistAdapter(context, this, this, playlist, R.layout.audio_list_row_audio332469));
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return playlist;
    }

    @Test
    public void rowsShowTheTracksAndThePlayerStateOfTheCurrentOne() {
        show(1, AudioService.PlaybackState.Playing);
        assertEquals(3, list.getChildCount());
        assertEquals("Tone 1", text(0, R.id.row_title));
        assertEquals("First", text(0, R.id.row_description));
        // An empty title shows the track_has_no_title text, and a row with no description hides
        // that view as GONE.
        assertEquals(context.getString(R.string.track_has_no_title), text(1, R.id.row_title));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.row_description).getVisibility());
        // Rows that are not current keep the state icon INVISIBLE, which still holds its space.
        assertEquals(View.INVISIBLE, state(0).getVisibility());
        assertFalse(list.getChildAt(0).isActivated());
        assertTrue(list.getChildAt(1).isActivated());
        assertEquals(View.VISIBLE, state(1).getVisibility());
        assertEquals(R.drawable.ic_play_arrow_black_24dp, shadowOf(state(1).getDrawable()).getCreatedFromResId());

        show(1, AudioService.PlaybackState.Paused);
        assertEquals(R.drawable.ic_pause_black_24dp, shadowOf(state(1).getDrawable()).getCreatedFromResId());
        // Stopped hides the icon even on the current row.
        show(1, AudioService.PlaybackState.Stopped);
        assertEquals(View.INVISIBLE, state(1).getVisibility());
    }

    @Test
    public void aTapAndTheRowMenuReachTheScreenWithThePosition() {
        show(0, AudioService.PlaybackState.Stopped);
        list.getChildAt(2).performClick();
        assertEquals(2, clicked);

        // Building the row's context menu reaches the adapter's long-click listener with the row's
        // position and this same menu object.
        ContextMenuBuilder rowMenu = new ContextMenuBuilder(context);
        list.getChildAt(2).createContextMenu(rowMenu);
        assertEquals(2, menuPosition);
        assertSame(rowMenu, menu);
    }

    private String text(int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private ImageView state(int row) {
        return list.getChildAt(row).findViewById(R.id.row_state);
    }
}
