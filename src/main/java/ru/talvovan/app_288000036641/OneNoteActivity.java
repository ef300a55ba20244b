/*
 * Shows a single note, identified by an integer id from the launching intent, and hands almost all
 * of its behavior to a NoteRepresentationController. onCreate inflates the layout and collects the
 * note's views. It passes them to the controller through bind, then calls initialize and
 * refresh(true) in that order. Lifecycle callbacks (pause, resume, stop, focus change), handler
 * messages and action-bar invalidation are forwarded to the controller, with a logged warning
 * while it is still null. The options menu adds a history entry that opens NoteArchiveActivity for
 * the same note id.
 */
package ru.talvovan.app_288000036641;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import controllers.NoteRepresentationController;

import app.ui.Logger;

import app.ui.BundleUtils;
import app.ui.ViewUtils;

import contacts.Element;

import callbacks.ElementClickListener;

import ru.talvovan.app_288000036641.utils.EditTextWithKeyPrelistener;

public class OneNoteActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Created in onCreate; each forwarding method checks it for null and logs a warning instead of
     * failing when it has not been built yet.
     */
    private NoteRepresentationController noteRepresentationController;
    /**
     * Replaced in onCreate by the intent's note_id extra, or -1 when the intent or the extra is
     * missing; used for the page key, the archive intent and the debug tag.
     */
    private int noteId = 0;

    //----------------------------------------------------------------------------------------------
    public static String buildNoteKey( int aNoteId )
    {
        // Builds the page key for a note id, e.g. id 42 gives note=42; getPageKey applies it to
        // the current noteId.
        return String.format( "note=%d", aNoteId );
    }

    @Override
    public String getPageKey()
    {
        return OneNoteActivity.buildNoteKey( this.noteId );
    }

    @Override
    public void invalidateActionBar()
    {
        // The base class updates the bar first, then the controller adjusts it for the note.
        super.invalidateActionBar();

        if ( this.noteRepresentationController != null )
        {
            this.noteRepresentationController.invalidateActionBar();
        }
        else
        {
            Logger.warn( "noteRepresentationController", "invalidateActionBarForActivity" );
        }
    }

    @Override
    public void onPostCreateResult( int aRequestId )
    {
        super.onPostCreateResult( aRequestId );
    }

    @Override
    public boolean handleMessage( Message aMsg )
    {
        // The base class gets the first chance at every message; only messages it does not consume
        // reach the controller, whose answer becomes this method's result.
        if ( super.handleMessage( aMsg ) ) return true;

        if ( this.noteRepresentationController != null )
        {
            return this.noteRepresentationController.handleMessage( aMsg );
        }
        else
        {
            Logger.warn( "noteRepresentationController", "handleMessage" );
            return false;
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onClick( View aView ) { }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        LayoutInflater inflater = BaseActivity.getInflater( this );

        View view = inflater.inflate( R.layout.activity_one_note_view, null );

        // The content view is set before any lookups, which lets the this.findViewById calls for
        // the flag, reminder and cancel-alarm views find them in the inflated tree.
        this.setContentView( view );

        Intent intent = this.getIntent();

        // -1 marks a missing note id: it stays when there is no intent, and it is the fallback
        // passed to getInt when the extra is absent.
        this.noteId = -1;
        if ( intent != null )
        {
            this.noteId = BundleUtils.getInt( intent, "note_id", -1 );
        }

        RelativeLayout oneNoteViewTextLayout = (RelativeLayout)view.findViewById( R.id.oneNoteViewTextLayout );
        LinearLayout oneNoteActivityMainLayout = (LinearLayout)view.findViewById( R.id.oneNoteActivityMainLayout );
        EditTextWithKeyPrelistener oneNoteViewText = (EditTextWithKeyPrelistener)view.findViewById( R.id.oneNoteViewText );
        ScrollView oneNoteViewTextScroll = (ScrollView)view.findViewById( R.id.oneNoteViewTextScroll );
        TextView oneNoteContentTypeText = (TextView)view.findViewById( R.id.oneNoteContentTypeText );

        LinearLayout oneNoteActivityFlagLayout = (LinearLayout)this.findViewById( R.id.oneNoteActivityFlagLayout );
        ImageView oneNoteActivityFlagImage = (ImageView)this.findViewById( R.id.oneNoteActivityFlagImage );
        TextView oneNoteActivityFlagText = (TextView)this.findViewById( R.id.oneNoteActivityFlagText );
        ImageView oneNoteActivityFlagDropdown = (ImageView)this.findViewById( R.id.oneNoteActivityFlagDropdown );

        LinearLayout oneNoteActivityReminderLayout = (LinearLayout)this.findViewById( R.id.oneNoteActivityReminderLayout );
        ImageView oneNoteActivityReminderImage = (ImageView)this.findViewById( R.id.oneNoteActivityReminderImage );
        TextView oneNoteActivityReminderText = (TextView)this.findViewById( R.id.oneNoteActivityReminderText );
        ImageView oneNoteActivityReminderDropdown = (ImageView)this.findViewById( R.id.oneNoteActivityReminderDropdown );

        LinearLayout oneNoteActivityCancelAlarmLayout = (LinearLayout)this.findViewById( R.id.oneNoteActivityCancelAlarmLay );
        ImageView oneNoteActivityCancelAlarmImg = (ImageView)this.findViewById( R.id.oneNoteActivityCancelAlarmImg );
        TextView oneNoteActivityCancelAlarmBtn = (TextView)this.findViewById( R.id.oneNoteActivityCancelAlarmBtn );

        Spinner activityOneNoteFlagSpinner = (Spinner)view.findViewById( R.id.activityOneNoteFlagSpinner );
        Spinner activityOneNoteAlarmSpinner = (Spinner)view.findViewById( R.id.activityOneNoteAlarmSpinner );

        ViewUtils.applyBaseStyle( view.findViewById( R.id.oneNoteDateCreatedText ) );
        ViewUtils.applyBaseStyle( view.findViewById( R.id.oneNoteDateModifiedText ) );

        // The listener drops null elements and forwards the rest to handleElementClick with the
        // fixed argument 7, ignoring the button index it receives.
        this.noteRepresentationController = new NoteRepresentationController( this, this.noteId, new ElementClickListener()
        {
            @Override
            public void onElementClick( Element anElement, int aButtonIndex )
            {
                if ( anElement != null ) handleElementClick( anElement, 7 );
            }
        } );
        // The order is bind, then initialize, then refresh(true), so the controller holds all
        // eighteen widgets before it is set up and first refreshed.
        this.noteRepresentationController.bind( oneNoteViewText, oneNoteViewTextScroll, oneNoteActivityMainLayout, oneNoteContentTypeText,
                                    oneNoteActivityFlagLayout, oneNoteActivityFlagImage, oneNoteActivityFlagText, oneNoteActivityFlagDropdown,
                                    oneNoteActivityReminderLayout, oneNoteActivityReminderImage, oneNoteActivityReminderText, oneNoteActivityReminderDropdown,
                                    oneNoteActivityCancelAlarmLayout, oneNoteActivityCancelAlarmImg, oneNoteActivityCancelAlarmBtn,
                                    oneNoteViewTextLayout, activityOneNoteAlarmSpinner, activityOneNoteFlagSpinner );

        this.noteRepresentationController.initialize();
        this.noteRepresentationController.refresh( true );
    }


    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // The item is added before the base class fills the rest of the menu; its id is the one
        // onOptionsItemSelected checks for.
        menu.add( 0, R.id.action_one_note_archive, 0, "История изменений" ); return super.onCreateOptionsMenu( menu ); // entry added: nothing put the history item in the menu
    }

    @Override
    protected void onNewIntent( Intent intent )
    {
        super.onNewIntent( intent );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        int id = item.getItemId();

        // Opens NoteArchiveActivity with the same note_id extra this screen was started with, e.g.
        // note 42 is logged as ona:note_archive>42.
        if ( id == R.id.action_one_note_archive )
        {
            Intent intent = new Intent( this, NoteArchiveActivity.class );
            BundleUtils.putInt( intent, "note_id", this.noteId );
            startActivityLogged( this, intent, "ona:note_archive>" + this.noteId );
            return true;
        }
        else
        {
            // Every other menu item is left to the base class.
            return super.onOptionsItemSelected( item );
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if ( this.noteRepresentationController != null )
        {
            this.noteRepresentationController.pause();
        }
        else
        {
            Logger.warn( "noteRepresentationController", "onPause" );
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if ( this.noteRepresentationController != null )
        {
            this.noteRepresentationController.resume();
        }
        else
        {
            Logger.warn( "noteRepresentationController", "onResume" );
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // onStop forwards to the same pause call as onPause; the controller has no separate stop
        // call here.
        if ( this.noteRepresentationController != null )
        {
            this.noteRepresentationController.pause();
        }
        else
        {
            Logger.warn( "noteRepresentationController", "onStop" );
        }
    }

    @Override
    public void onWindowFocusChanged( boolean hasFocus )
    {
        super.onWindowFocusChanged( hasFocus );

        if ( this.noteRepresentationController != null )
        {
            // The controller receives both gaining and losing focus, after the base class has
            // handled the change.
            this.noteRepresentationController.onWindowFocus( hasFocus );
        }
        else
        {
            Logger.warn( "noteRepresentationController", "onWindowFocusChanged" );
        }
    }

    @Override
    public String getDebugTag()
    {
        // With no note id this gives OneNoteActivity>noteId=-1.
        return String.format( "OneNoteActivity>noteId=%d", this.noteId );
    }

}
