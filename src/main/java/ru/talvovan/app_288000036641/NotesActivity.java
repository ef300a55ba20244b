/*
 * Builds the notes list screen by inflating a layout, creating a NotesController and handing it
 * the tab host, pagers, list and scroll views found in that layout. The controller then drives the
 * screen through callbacks back into this activity: it asks for the current screen size, and it
 * requests opening a note, opening a note by id, or handling an element click. Messages,
 * configuration changes and onResume are forwarded to the controller after the base class runs. A
 * "tab_name" argument is read on creation and written back by saveState.
 */
package ru.talvovan.app_288000036641;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import androidx.viewpager2.widget.ViewPager2;

import controllers.NotesController;
import notes.NoteInfo;

import app.ui.BundleUtils;
import app.ui.Logger;

import app.ui.Logger;

import contacts.Element;

import callbacks.DisplaySizeProvider;
import callbacks.ElementClickListener;

import util.StringUtils;

import ru.talvovan.app_288000036641.utils.VerticalViewPager;

/**
 * Активность со списком заметок.
 */
public class NotesActivity extends BaseActivity implements View.OnClickListener
{
    private NotesController notesController;
    private String tabName;

    /**
     * The same key is returned by getPageKey, so this screen reports itself as the all-notes page.
     */
    public static String getAllNotesTabName ()
    {
        return "all_notes";
    } // public static String getAllNotesTabName ()

    /**
     * Picks one of three outcomes from the note's format and subtype. An unsupported format shows
     * a toast with the format name. A linkable note opens its link in an external viewer. Anything
     * else opens OneNoteActivity; a null note does nothing.
     */
    private void openNote (NoteInfo ni)
    {
        if (ni == null)
            return;

        if (!NoteInfo.isSupported(ni.format, ni.subtype))
        {
            Toast.makeText(this, "Формат " + NoteInfo.formatName(ni.format) + " не поддерживается", Toast.LENGTH_LONG).show();
        }
        else if (NoteInfo.isLinkable(ni.format, ni.subtype))
        {
            try {
                // The link from noteLink is normalized and then given a scheme. Any exception
                // while building the URI or starting the activity is caught, logged, and reported
                // in a toast that shows the raw link.
                String url = StringUtils.withScheme(StringUtils.normalizeUrl(NoteInfo.noteLink(ni.noteId)));

                Intent linkIntent = new Intent(Intent.ACTION_VIEW);
                linkIntent.setData(Uri.parse(url));

                // The "na:note_url>" prefix plus the final URL becomes the log label for this
                // start.
                startActivityLogged(this, linkIntent, "na:note_url>"+url);
            }
            catch (Exception e)
            {
                Logger.logException(e);
                Toast.makeText(this, "Не удалось открыть ссылку \"" + NoteInfo.noteLink(ni.noteId) + "\"", Toast.LENGTH_LONG).show();
            }
        }
        else
            openOneNote(ni.noteId);
    } // private void openNote (NoteInfo ni)

    @Override
    public String getPageKey()
    {
        return getAllNotesTabName();
    } // public String getPageKey ()

    @Override
    public void invalidateActionBar ()
    {
        super.invalidateActionBar();
        setActionBarTitle(StringUtils.getString(this, R.string.action_notes_name));
        refreshActionBar();
    } // public void invalidateActionBar ()

    /**
     * Negative ids are ignored. The id travels as the "note_id" extra, so a note id of 0 still
     * opens the screen.
     */
    public void openOneNote (int noteID)
    {
        if (noteID >= 0)
        {
            Intent newIntent = new Intent(this, OneNoteActivity.class);
            BundleUtils.putInt(newIntent, "note_id", noteID);
            startActivityLogged(this, newIntent, "na:showOneNote>" + noteID);
        }
    } // public void openOneNote (int noteID)

    @Override
    public boolean handleMessage (Message msg)
    {
        // The base class gets the message first; if it consumes it, the controller never sees it.
        if (super.handleMessage(msg))
            return true;

        // The controller's result is returned as is. Without a controller a warning is logged and
        // false is returned.
        if (notesController != null)
            return notesController.dispatchMessage(msg);
        else
        {
            Logger.warn("oldNotesRepresentationController", "handleMessage");
        }

        return false;
    } // public boolean handleMessage (Message msg)

    @Override
    public void onClick(View v)
    {
    } // public void onClick(View v)

    @Override
    public void onConfigurationChanged (Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Uses the same null check as handleMessage, so a missing controller only produces a
        // warning.
        if (notesController != null)
            notesController.onConfigChanged(newConfig);
        else
        {
            Logger.warn("oldNotesRepresentationController", "onConfigurationChanged");
        }
    } // public void onConfigurationChanged (Configuration newConfig)

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = getInflater(this);
        View view = inflater.inflate(R.layout.activity_noteslist, null);
        setContentView(view);

        // If there are no arguments, tabName stays null. If the key is absent, it becomes "".
        Bundle args = readArguments(savedInstanceState);
        if (args != null)
        {
            tabName = BundleUtils.getString(args, "tab_name", "");
        }

        // The listeners only forward to this activity's own methods, so the controller never has
        // to know the activity type.
        notesController = new NotesController(this,
                new DisplaySizeProvider(){
                    @Override
                    public Point getDisplaySize()
                    {
                        // Asked on every call rather than captured once, so the controller sees
                        // the current size after a rotation.
                        return NotesActivity.this.getScreenSize();
                    }
                },
                new NotesController.NoteOpenListener()
                {
                    @Override
                    public void onOpenNote(NoteInfo ni)
                    {
                        openNote(ni);
                    } // public void onOpenNote (NoteInfo ni)
                },
                new NotesController.NoteIdListener()
                {
                    @Override
                    public void onOpenNoteId (int noteId)
                    {
                        openOneNote(noteId);
                    } // public void onOpenNoteId (int noteId)
                },
                new ElementClickListener()
                {
                    @Override
                    public void onElementClick(Element element, int subtype)
                    {
                        handleElementClick(element, subtype);
                    } // public void onElementClick (Element element, int subtype)
                }
        );

        HorizontalScrollView spinnerTagsScroller = (HorizontalScrollView)view.findViewById(R.id.horizontalScrollViewForNoteDesktopTabs);

        TabHost notesTabHost = (TabHost)view.findViewById(R.id.notesTabHost);
        LinearLayout notesDesktopTabsLayout = (LinearLayout)view.findViewById(R.id.noteDesktopsTabsLayout);
        HorizontalScrollView notesDesktopsTabsScrollView = (HorizontalScrollView)view.findViewById(R.id.noteDesktopsTabsScrollView);

        ListView notesDesktopListView = (ListView)view.findViewById(R.id.notesDesktopListView);
        LinearLayout notesDesktopLayout = (LinearLayout)view.findViewById(R.id.notesDesktopLayout);
        LinearLayout notesDesktopDotsLayout = (LinearLayout)view.findViewById(R.id.notesDesktopDotsLayout);

        ViewPager2 desktopViewPager = (ViewPager2)view.findViewById(R.id.sectorsViewPager);
        // The pager is adapted before init so the controller receives it already set up.
        VerticalViewPager.apply(desktopViewPager);

        // Must run after setContentView and the view lookups, since init receives the inflated
        // views.
        notesController.init(notesTabHost,
                notesDesktopTabsLayout, notesDesktopsTabsScrollView,
                notesDesktopListView, spinnerTagsScroller,
                desktopViewPager, notesDesktopLayout, notesDesktopDotsLayout);
    } // protected void onCreate(Bundle savedInstanceState)

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    } // protected void onNewIntent(Intent intent)

    @Override
    public void onPause ()
    {
        super.onPause();
    } // public void onPause ()

    @Override
    public void onResume()
    {
        super.onResume();

        // The controller is resumed after the base class on every return to the screen.
        if (notesController != null)
            notesController.resume();
        else
        {
            Logger.warn("oldNotesRepresentationController", "onResume");
        }
    } // public void onResume()

    @Override
    public void onStart ()
    {
        super.onStart();
    } // public void onStart ()

    @Override
    public void onStop ()
    {
        super.onStop();
    } // public void onStop ()

    @Override
    public void saveState(Bundle savedInstanceState)
    {
        if (savedInstanceState == null)
            return;

        try
        {
            // orDefault turns a null tabName into "", and any exception is swallowed so saving
            // state never throws.
            BundleUtils.putString(savedInstanceState, "tab_name", StringUtils.orDefault(tabName, ""));
        }
        catch (Exception e)
        {
        }
    } // public void saveState(Bundle savedInstanceState)

    @Override
    public void closeActivity()
    {
        // Closing this screen simply finishes the activity.
        finish();
    } // closeActivity()

    @Override
    public String getDebugTag()
    {
        return "NotesActivity";
    } // public String getDebugTag ()
} // public class NotesActivity extends BaseActivity implements View.OnClickListener
