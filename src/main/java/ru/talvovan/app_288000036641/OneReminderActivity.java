/*
 * Edits a reminder attached to an object named by two intent extras, an object id and a category
 * id, both defaulting to 0. onCreate inflates and styles the views, gives them to a
 * ReminderController, reads the target ids and calls refreshReminder before setting the content
 * view. refreshReminder points the controller at the target and shows the delete button only when
 * the controller allows deletion. A handler message matching the controller's request id runs
 * refreshReminder again. Save closes the screen only when the controller's save succeeds, while
 * delete always closes it.
 */
package ru.talvovan.app_288000036641;

import android.content.Intent;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.ui.BundleUtils;
import app.ui.ViewUtils;
import app.ui.ReminderController;
import app.ui.BackgroundUtils;
import app.ui.ResourceUtils;

public class OneReminderActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Target of the reminder, taken from the objectID and objectCatID extras; both are 0 when
     * missing.
     */
    private int objectId;
    private int objectCatId;

    /**
     * Built in onCreate before refreshReminder first runs; refreshReminder, handleMessage and
     * onClick use it without a null check.
     */
    private ReminderController reminderController;

    private Button                  saveButton;
    private TextView                captionView;
    private TextView                timeTextView;
    private TextView                dateTextView;
    private TextView                setDefaultTextView;
    private EditText                reminderTextField;
    private Button                  deleteButton;
    private ImageButton             setTimeButton;
    private ImageButton             setDateButton;
    private ImageButton             setDefaultButton;

    //----------------------------------------------------------------------------------------------
    private void refreshReminder()
    {
        // The controller is re-targeted on every refresh; the action bar and the delete button are
        // then updated from its state.
        this.reminderController.setTarget( this.objectId, this.objectCatId);

        this.invalidateActionBar();
        // GONE rather than INVISIBLE, so the hidden button takes no layout space.
        this.deleteButton.setVisibility( this.reminderController.canDelete() ? View.VISIBLE : View.GONE );
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void invalidateActionBar()
    {
        super.invalidateActionBar();

        this.setActionBarTitle( "Напоминание" );

        this.refreshActionBar();
    }

    @Override
    public boolean handleMessage( Message aMsg )
    {
        if ( super.handleMessage( aMsg ) ) return true;

        // Only a message with what 66 whose arg1 equals the controller's current request id causes
        // a refresh; all others pass through.
        if ( aMsg.what == 66 && aMsg.arg1 == this.reminderController.getRequestId() )
        {
            this.refreshReminder();
        }

        // Returns false even after a refresh, so the message is always reported as not handled
        // here.
        return false;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onClick( View aView )
    {
        switch ( aView.getId() )
        {
            case R.id.oneReminderBtnDelete:
                // Delete closes the screen whatever the controller call did, whereas save closes
                // it only when save returns true and otherwise leaves it open.
                this.reminderController.delete();
                this.finish();
                break;

            case R.id.oneReminderBtnSave:
                if ( this.reminderController.save() ) this.finish();
                break;
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );


        View result;
        LayoutInflater inflater = BaseActivity.getInflater( this );

        result = inflater.inflate( R.layout.activity_one_reminder, null );

        this.captionView        = (TextView)result.findViewById( R.id.oneReminderCaption );
        this.timeTextView       = (TextView)result.findViewById( R.id.oneReminderTimeText );
        this.dateTextView       = (TextView)result.findViewById( R.id.oneReminderDateText );
        this.reminderTextField  = (EditText)result.findViewById( R.id.oneReminderText );
        ViewUtils.applyBaseStyle( this.reminderTextField );
        this.saveButton         = (Button)result.findViewById( R.id.oneReminderBtnSave );
        this.deleteButton       = (Button)result.findViewById( R.id.oneReminderBtnDelete );

        // The cast requires msg_bg_in to resolve to a nine-patch drawable; any other drawable type
        // throws ClassCastException here.
        NinePatchDrawable reminderTypeBkg = (NinePatchDrawable)ResourceUtils.getDrawable( this, R.drawable.msg_bg_in );
        BackgroundUtils.setBackground( this.reminderTextField, reminderTypeBkg );

        this.setTimeButton = (ImageButton)result.findViewById( R.id.oneReminderSetTimeBtn );
        // The three image buttons take stock Android menu icons for time, date and the default
        // option.
        this.setTimeButton.setImageDrawable( ResourceUtils.getDrawable( this, android.R.drawable.ic_menu_recent_history ) );

        this.setDateButton = (ImageButton)result.findViewById( R.id.oneReminderSetDateBtn );
        this.setDateButton.setImageDrawable( ResourceUtils.getDrawable( this, android.R.drawable.ic_menu_today ) );

        this.setDefaultButton = (ImageButton)result.findViewById( R.id.oneReminderSetDefaultBtn );
        this.setDefaultButton.setImageDrawable( ResourceUtils.getDrawable( this, android.R.drawable.ic_menu_more ) );

        this.setDefaultTextView = (TextView)result.findViewById( R.id.oneReminderSetDefault );

        ViewUtils.applyBaseStyle( this.captionView );
        ViewUtils.applyBaseStyle( this.setDefaultTextView );
        ViewUtils.applyBaseStyle( this.dateTextView );
        ViewUtils.applyBaseStyle( this.timeTextView );

        // The controller is built and bound before the intent ids are read; refreshReminder below
        // needs both the controller and deleteButton.
        this.reminderController = new ReminderController( this );
        this.reminderController.bindViews( this.captionView, this.timeTextView, this.setTimeButton, this.dateTextView,
                                                            this.setDateButton, this.setDefaultTextView, this.setDefaultButton, this.reminderTextField );

        this.objectCatId    = 0;
        this.objectId       = 0;


        Intent intent = this.getIntent();
        if ( intent != null )
        {
            this.objectCatId = BundleUtils.getInt( intent, "objectCatID", 0 );
            this.objectId = BundleUtils.getInt( intent, "objectID", 0 );
        }

        // Only save and delete are routed to onClick; the time, date and default buttons are
        // handed to the controller instead.
        this.saveButton.setOnClickListener( this );
        this.deleteButton.setOnClickListener( this );

        this.refreshReminder();

        // The content view is set last; every lookup above goes through result, so none depends on
        // it.
        this.setContentView( result );
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public String getDebugTag()
    {
        // E.g. category 3 and object 15 give OneReminderActivity>element=3:15.
        return String.format( "OneReminderActivity>element=%d:%d", this.objectCatId, this.objectId );
    }

}
