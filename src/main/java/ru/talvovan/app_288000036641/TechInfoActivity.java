/*
 * Shows a technical-information screen whose five views are handed to a TechInfoController; the
 * activity itself sets the title and wires one callback. When the controller asks for the font
 * test, a password dialog checks the input against getAppIdentifier, the account prefix followed
 * by the suffix. The confirm callback starts FontTestActivity only for result code 0.
 */
package ru.talvovan.app_288000036641;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import controllers.TechInfoController;

import account.AccountUtils;

import util.StringUtils;

import app.ui.PasswordCheckDialog;

public class TechInfoActivity extends BaseActivity implements View.OnClickListener
{
    private TechInfoController techInfoController;

    //----------------------------------------------------------------------------------------------
    public static String getAppIdentifier()
    {
        // Prefix and suffix are joined with no separator between them.
        return AccountUtils.getPrefix() + AccountUtils.getSuffix();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void invalidateActionBar()
    {
        super.invalidateActionBar();

        this.setActionBarTitle( StringUtils.getString( this, R.string.action_tech_info ) );
        this.refreshActionBar();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onClick( View aView ) { }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Set from the resource id before the lookups, which all go through the activity's own
        // findViewById.
        this.setContentView( R.layout.activity_tech_info );

        TextView serverTextView     = (TextView)findViewById( R.id.activityTechInfoServerText );
        TextView sendLogButton      = (TextView)findViewById( R.id.activityTechInfoSendLog );
        TextView sendScreenshot     = (TextView)findViewById( R.id.activityTechInfoSendScreenshot );
        TextView clearIni           = (TextView)findViewById( R.id.activityTechInfoClearIni );
        TextView fontTest           = (TextView)findViewById( R.id.activityTechInfoFontTest );

        this.techInfoController = new TechInfoController( this, new TechInfoController.Callback() {

            @Override
            public void onFontTestRequested()
            {
                PasswordCheckDialog.showPasswordDialog( TechInfoActivity.this, new PasswordCheckDialog.PasswordValidator() {
                    // 0: empty input, 1: wrong password, 2: accepted
                    @Override
                    public int validate( String aPassword )
                    {
                        // Whitespace-only input counts as blank; otherwise the untrimmed input
                        // must equal the identifier exactly and case-sensitively, so surrounding
                        // spaces make an otherwise matching entry fail.
                        if ( aPassword == null || aPassword.trim().length() == 0 ) return 0;
                        return aPassword.equals( getAppIdentifier() ) ? 2 : 1;
                    }
                }, new PasswordCheckDialog.ConfirmCallback() {
                    @Override
                    public void onResult( int aResult )
                    {
                        // FontTestActivity opens only when the dialog reports 0; any other code
                        // does nothing.
                        if ( aResult == 0 )
                        {
                            Intent intent = new Intent( TechInfoActivity.this, FontTestActivity.class );
                            BaseActivity.startActivityLogged( TechInfoActivity.this, intent, "tia:font_test" );
                        }
                    }
                } );
            }

        } );

        // The controller gets the server text and the four action texts; the activity's own
        // onClick is empty.
        this.techInfoController.bind( serverTextView, sendLogButton, sendScreenshot, clearIni, fontTest );

    }

    //----------------------------------------------------------------------------------------------
    @Override
    public String getDebugTag()
    {
        return "TechInfoActivity";
    }

}
