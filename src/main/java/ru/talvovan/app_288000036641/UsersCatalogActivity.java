/*
 * Shows a user catalog whose list, search and filter views are driven by a
 * UserCatalogRepresentationController. onCreate reads three optional intent extras: a default
 * group element key, an element key to scroll to and a number of groups to show. It resolves the
 * keys into elements and passes all three to the controller's constructor before binding the
 * views. Lifecycle events, visibility changes and handler messages are forwarded to the
 * controller. saveState writes the default group back as a type:id string.
 */
package ru.talvovan.app_288000036641;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import controllers.UserCatalogRepresentationController;

import app.ui.Logger;

import java.util.HashMap;

import app.ui.BundleUtils;
import app.ui.ViewUtils;

import contacts.Element;
import contacts.ElementFactory;

public class UsersCatalogActivity extends BaseActivity implements View.OnClickListener
{

    private UserCatalogRepresentationController catalogController;
    /**
     * Start-up parameters from the intent; null or -1 when the extras are absent or their keys are
     * not valid, and passed to the controller unchanged.
     */
    private Element defaultGroupElement = null;
    private Element initialScrollElement = null;
    private int groupsToShowOnStart = -1;

    //----------------------------------------------------------------------------------------------
    @Override
    public void invalidateActionBar()
    {
        super.invalidateActionBar();

        this.setActionBarTitle( "Справочник" );

        this.refreshActionBar();
    }

    @Override
    public void onVisibilityChanged( boolean anIsVisible )
    {
        // A visibility change that arrives before onCreate has built the controller is ignored,
        // without the warning the other callbacks log.
        if ( catalogController != null )
        {
            catalogController.setUserVisible( anIsVisible );
        }
    }

    @Override
    public boolean handleMessage( Message aMsg )
    {
        // The base class sees each message first; only unconsumed ones reach the controller.
        if ( super.handleMessage( aMsg ) ) return true;

        if ( this.catalogController != null )
        {
            return this.catalogController.handleMessage( aMsg );
        }
        else
        {
            Logger.warn( "userCatalogRepresentationController", "handleMessage" );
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

        View result;
        LayoutInflater inflater = BaseActivity.getInflater( this );

        result = inflater.inflate( R.layout.activity_users_catalog, null );

        this.setContentView( result );

        Intent intent = this.getIntent();

        // Reset before reading the intent, so a missing intent leaves both elements null and the
        // group count at -1.
        this.defaultGroupElement = null;
        this.initialScrollElement = null;
        this.groupsToShowOnStart = -1;

        HashMap<String,String> hashMap = new HashMap<String,String>();

        if ( intent != null )
        {
            // Only keys accepted by isValidKey are resolved; getElement receives the parsed key's
            // second part as its first argument and the first part as its second.
            Logger.MessageKey defaultGroupElementKey = Element.parseKey( BundleUtils.getString( intent, "USER_CATALOG_ACTIVITY_DEFAULT_GROUP_ELEMENT", "" ) );
            if ( Element.isValidKey( defaultGroupElementKey ) )
            {
                this.defaultGroupElement = ElementFactory.getElement( defaultGroupElementKey.second, defaultGroupElementKey.first );
            }

            Logger.MessageKey initialElementKey = Element.parseKey( BundleUtils.getString( intent, "USER_CATALOG_INITIAL_ELEMENT_TO_SCROLL_TO", "" ) );
            if ( Element.isValidKey( initialElementKey ) )
            {
                this.initialScrollElement = ElementFactory.getElement( initialElementKey.second, initialElementKey.first );
            }

            // -1 is kept when the extra is absent.
            this.groupsToShowOnStart = BundleUtils.getInt( intent, "USER_CATALOG_NUMBER_OF_GROUPS_TO_SHOW_ON_START", -1 );
        }

        LinearLayout usersCatalogBtnSearch = (LinearLayout)findViewById( R.id.usersCatalogBtnSearch );
        ImageView usersCatalogGlobalSearchBtn = (ImageView)findViewById( R.id.usersCatalogGlobalSearchBtn );
        ImageView usersCatalogImgSearch = (ImageView)findViewById( R.id.usersCatalogImgSearch );
        EditText usersCatalogSearchText = (EditText)findViewById( R.id.usersCatalogSearchText );
        ImageView usersCatalogSearchTextClearImage = (ImageView)findViewById( R.id.usersCatalogSearchTextClearImage );

        ViewUtils.applyBaseStyle( usersCatalogSearchText );

        ExpandableListView usersCatalogAvailableUsersListView = (ExpandableListView)result.findViewById( R.id.usersCatalogAvailableUsersListView );
        ExpandableListView usersCatalogAvailableUsersFromDBListView = (ExpandableListView)result.findViewById( R.id.usersCatalogAvailableUsersFromDBListView );
        ListView usersCatalogCurrentSearchListView = (ListView)result.findViewById( R.id.usersCatalogCurrentSearchListView );
        LinearLayout usersCatalogNothingAvailableLayout = (LinearLayout)result.findViewById( R.id.usersCatalogNothingAvailableLayout );
        LinearLayout usersCatalogNothingAvailableCaptionLayout = (LinearLayout)result.findViewById( R.id.usersCatalogNothingAvailableCaptionLayout );
        TextView usersCatalogNothingAvailableCaption = (TextView)result.findViewById( R.id.usersCatalogNothingAvailableCaption );
        ViewUtils.applyBaseStyle( usersCatalogNothingAvailableCaption );
        HorizontalScrollView usersCatalogFiltersCBScroll = (HorizontalScrollView)result.findViewById( R.id.usersCatalogFiltersCBScroll );
        LinearLayout usersCatalogFiltersCBLayout = (LinearLayout)result.findViewById( R.id.usersCatalogFiltersCBLayout );
        LinearLayout usersCatalogActivityPreloaderLayout = (LinearLayout)result.findViewById( R.id.usersCatalogActivityPreloaderLayout );
        ImageView usersCatalogActivityPreloaderImageView = (ImageView)result.findViewById( R.id.usersCatalogActivityPreloaderImageView );

        // The controller gets an empty listener and the three start-up values at construction,
        // before any view is bound.
        catalogController = new UserCatalogRepresentationController( this, new UserCatalogRepresentationController.Listener()
        {
        }, defaultGroupElement, initialScrollElement, groupsToShowOnStart  );

        // Binding follows construction, so the controller already knows its start-up parameters
        // when it receives the views.
        this.catalogController.bind( usersCatalogNothingAvailableLayout, usersCatalogNothingAvailableCaption, usersCatalogAvailableUsersListView,
                usersCatalogAvailableUsersFromDBListView, usersCatalogCurrentSearchListView, usersCatalogGlobalSearchBtn,
                usersCatalogSearchText, usersCatalogSearchTextClearImage, usersCatalogBtnSearch, usersCatalogImgSearch,
                usersCatalogNothingAvailableCaptionLayout, usersCatalogFiltersCBScroll, usersCatalogFiltersCBLayout,
                usersCatalogActivityPreloaderLayout, usersCatalogActivityPreloaderImageView );
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if ( this.catalogController != null )
        {
            // Pause and resume map to onPauseController and onResumeController, while start and
            // stop below map to start and stop.
            this.catalogController.onPauseController();
        }
        else
        {
            Logger.warn( "userCatalogRepresentationController", "onPause" );
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if ( this.catalogController != null )
        {
            this.catalogController.onResumeController();
        }
        else
        {
            Logger.warn( "userCatalogRepresentationController", "onResume" );
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if ( this.catalogController != null )
        {
            this.catalogController.start();
        }
        else
        {
            Logger.warn( "userCatalogRepresentationController", "onStart" );
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if ( this.catalogController != null )
        {
            this.catalogController.stop();
        }
        else
        {
            Logger.warn( "userCatalogRepresentationController", "onStop" );
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void saveState( Bundle anOutBundle )
    {
        // A null bundle leaves nothing saved.
        if ( anOutBundle == null ) return;

        try
        {
            // Only the default group is written, under the same extra name onCreate reads from the
            // intent; e.g. type 2 and id 57 give 2:57. The scroll target and group count are not
            // saved.
            if ( this.defaultGroupElement != null )
            {
                BundleUtils.putString( anOutBundle, "USER_CATALOG_ACTIVITY_DEFAULT_GROUP_ELEMENT",
                                        String.format( "%d%s%d", this.defaultGroupElement.getType(), ':', this.defaultGroupElement.getId() ) );
            }
        }
        catch ( Exception e )
        {
        }
    }

    @Override
    public String getDebugTag()
    {
        return "UsersCatalogActivity";
    }

}
