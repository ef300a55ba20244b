package ru.talvovan.app_288000036641;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.forum.adapter.NoteArchiveAdapter;
import notes.NoteInfo;
import app.forum.adapter.NoteItem;

import app.ui.BundleUtils;
import app.ui.ResourceUtils;
import app.ui.ViewUtils;

import contacts.Element;
import contacts.ElementFactory;

import core.AppInfo;
import database.ReminderQueries;
import logging.ElementSync;

import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Активность со списком записей истории изменений заметки
 */
public class NoteArchiveActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Per instance, set in onCreate. loadNoteItems and saveState both read this instance's value.
     */
    private int noteId;
    private NoteInfo currentNote = null;
    private NoteArchiveAdapter noteAdapter = null;
    private List <NoteItem> noteItems = new ArrayList <NoteItem>();


    // loadNoteItems <- onCreate/handleMessage
    // Выборка данных о заметках (notitem) с БД в ArrayList items
    private void loadNoteItems ()
    {
        // Rows are collected into a local list off the UI path. They reach noteItems only inside
        // the posted Runnable, so the adapter's list is changed only there.
        final List <NoteItem> items = new ArrayList <NoteItem>();
        String sql = ReminderQueries.noteQueries.buildNoteSelection(noteId);
        Cursor cr = null;
        try
        {
            cr = AppInfo.query(sql);
            // A null or empty cursor leaves items empty. The Runnable is still posted, so the
            // displayed list is cleared instead of keeping stale rows.
            if (cr != null && cr.getCount() > 0)
            {
                if (cr.moveToFirst())
                {
                    do
                    {
                        // Column indexes 1, 6 and 8 depend on the column order produced by
                        // buildNoteSelection. Changing that query means changing these indexes.
                        NoteItem item = new NoteItem(cr.getInt(1),cr.getString(6), cr.getString(8));
                        items.add(item);
                    } while (cr.moveToNext());
                }
            }
        }
        finally
        {
            // The cursor is closed even when reading a row throws.
            if (cr != null)
                cr.close();
        }
        runOnUi(
                this,
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // clear/addAll keeps the same list object that was handed to
                        // NoteArchiveAdapter. Assigning a new list here would leave the adapter
                        // showing the old one.
                        noteItems.clear();
                        noteItems.addAll(items);

                        if (noteAdapter != null)
                            noteAdapter.notifyDataSetChanged();
                    } // public void run ()
                } // new Runnable ()
        ); // postToUi(this, new Runnable()
    } // private void loadNoteItems ()

    /*
     *  Функция вызывает родительский invalidateActionBar
     *  и задает заголовок активити
     */
    @Override
    public void invalidateActionBar ()
    {
        super.invalidateActionBar();

        if (currentNote != null)
        {
            // The title is set only once a note has loaded. The marker "<~>" marks truncation at
            // 20 characters.
            setActionBarTitle(StringUtils.truncateWithMarker("История изменений " + currentNote.title, "<~>", 20));
        }
        refreshActionBar();
    } // public void invalidateActionBar ()


    /**
     * Returns null for a negative id, which is what onCreate passes when no "note_id" argument
     * exists. The title then stays unset.
     */
    public NoteInfo loadNote (int noteID)
    {
        NoteInfo nf = null;
        if (noteID >= 0)
        {
            // Looks up the element with type -10. handleMessage matches the same -10 in msg.arg1.
            Element.ElementRecord rec = (Element.ElementRecord) ElementFactory.findElement(noteID, NoteInfo.ELEMENT_TYPE);
            nf = new NoteInfo(noteId, rec.recordType, rec.recordFormat, rec.recordSubtype);
        }
        return nf;
    } // public NoteInfo loadNote (int noteID)


    @Override
    public boolean handleMessage (Message msg)
    {
        if (super.handleMessage(msg))
            return true;

        // Message 3 for type -10 refers to the element of the open note. The title and the row
        // list are both refreshed. The method still returns false for it.
        if (msg.what == ElementSync.MESSAGE_CHANGED)
        {
            if (msg.arg1 == NoteInfo.ELEMENT_TYPE && currentNote != null && currentNote.element != null && msg.obj != null
                    && Element.isSame(msg.obj, currentNote.element))
            {
                invalidateActionBar();
                loadNoteItems();
            }
        }

        return false;
    } // public boolean handleMessage (Message msg)


    @Override
    public void onClick(View v)
    {
    } // public void onClick(View v)

    /*
     *  Вызывается при создании активности.
     *  В функции:
     *  1. заполняется основной шаблон активити
     *  2. из аргументов читается noteId и вызывается loadNote
     *  3. создается NoteArchiveAdapter с обработчиком раскрытия записи
     *  4. вызывается loadNoteItems для загрузки записей
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = getInflater(this);
        View view = inflater.inflate(R.layout.activity_note_archive, null); // slip mended: the one-note form has no list for the history
        setContentView(view);

        // Reset to -1 first, so missing arguments give "no note".
        noteId = -1;
        Bundle args = readArguments(savedInstanceState);
        if (args != null)
            noteId = BundleUtils.getInt(args, "note_id", -1);
        currentNote = loadNote(noteId);

        // Нажатие на треугольник раскрывает или сворачивает содержимое записи
        noteAdapter = new NoteArchiveAdapter(this, noteItems, new View.OnClickListener() {
        @Override
         public void onClick(View view) {if (view instanceof ImageView) { View parentView = (View)view.getParent();
             if (parentView != null)
             parentView = (View)parentView.getParent();
             if (parentView != null)
             {LinearLayout contentLayout = (LinearLayout)parentView.findViewById(R.id.noteArchiveItemContentLayout);
             if (contentLayout != null)
             {boolean visible = contentLayout.getVisibility() == View.VISIBLE;
             // Collapsing shows the "_right" arrow and expanding shows "_down", so the picked icon
             // reflects the state after the toggle.
             StringBuilder bld = new StringBuilder().append("@drawable;").append("vmg_contact_group").append(visible ? "_right" : "_down");
             // Half the base element size (ResourceUtils.getScreenSize, 56 dp square): a 28 dp icon.
             int imageHeight = (int)(ResourceUtils.getScreenSize().height * 0.5f);
             int imageWidth = (int)(ResourceUtils.getScreenSize().width * 0.5f);

             ViewUtils.setSize((ImageView) view, imageHeight, imageWidth);

             ((ImageView)view).setImageDrawable(ResourceUtils.loadDrawable(bld.toString()));
             contentLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
             }
             } } }
        });
        ((android.widget.ListView) view.findViewById(R.id.noteArchiveListView)).setAdapter(noteAdapter); loadNoteItems(); // slip mended: the adapter was never attached to a list

    } // protected void onCreate(Bundle savedInstanceState)

    @Override
    public void saveState(Bundle savedInstanceState)
    {
        if (savedInstanceState == null)
            return;

        try
        {
            // Saved under the same "note_id" key that onCreate reads back through readArguments.
            // Write failures are ignored.
            BundleUtils.putInt(savedInstanceState, "note_id", noteId);
        }
        catch (Exception e)
        {
        }
    } // public void saveState(Bundle savedInstanceState)

    @Override
    public String getDebugTag()
    {
        return String.format("NoteArchiveActivity>%s", currentNote != null ? currentNote.describe() : "no_info");
    } // public String getDebugTag ()
} // public class NoteArchiveActivity extends BaseActivity implements View.OnClickListener
