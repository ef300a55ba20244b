/*
 * Binds a list of marks to recycled row views, where each mark is a section header, a folder or an
 * element entry, and wires the caller's click, touch, drag and long-click handlers onto the row's
 * parts. getView inflates or reuses a row and its ViewHolder, wraps the two mark listeners so they
 * receive the bound mark, and passes everything to the static fillViewForMark. That method sets
 * visibility, text, icons, colors and listeners part by part from the mark's flags, alarm state
 * and list position. On API 21 and higher it then shifts the visible text lines vertically using
 * their measured baselines. sizeLayoutToImage and centerAlarmOver size the icon frame and place
 * the alarm clock over the icon.
 */
package app.forum.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnDragListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.about.DateFormatter;
import app.about.FontSettings;
import app.ui.AnimationManager;
import app.ui.BackgroundUtils;
import app.ui.ResourceUtils;
import app.ui.ScreenUtils;
import app.ui.ViewUtils;
import contacts.AvatarFactory;
import contacts.BaseContact;
import contacts.Element;
import app.marks.ui.SearchMark;
import contacts.ForumIcons;
import favorites.FavoriteStore;
import app.ui.Logger;
import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.R;

/**
 * Adapter backed by its own marks list rather than the ArrayAdapter storage, which the
 * two-argument super constructor leaves empty; getCount and getItem are overridden to read that
 * list.
 */
public class MarkListAdapter extends ArrayAdapter{

     /**
      * Rows read this list by position, and the separator logic also looks at the next entry. The
      * list is held by reference, so a change to it shows up on the next getView.
      */
     private List<SearchMark> marks;
     private BaseActivity activity;
     /**
      * Picks where the modification date goes: true shows it in the bottom text view, false in the
      * top one; the other view is always hidden.
      */
     private boolean singleLine;
     /**
      * Passed unchanged to AnimationManager.updateTarget for every alarm image update.
      */
     private Object state;

     /**
      * Invoked with the bound mark when a row's main areas or a header's action view are clicked;
      * getView wraps it in a per-row OnClickListener.
      */
     private OnMarkClickListener primaryListener;
     /**
      * Invoked with the bound mark when the icon frame or icon is clicked, through a wrapper built
      * in getView.
      */
     private OnMarkClickListener secondaryListener;
     /**
      * Receives long-presses from the row's child views, always with the content layout passed as
      * the view (see longClickForwarder).
      */
     private OnLongClickListener longClickListener;
     /**
      * Set on the menu button and its layout, both tagged with the mark, so the listener can read
      * the mark from the clicked view's tag.
      */
     private OnClickListener clickListener;
     private OnTouchListener touchListener;
     private OnDragListener dragListener;

     /**
      * The list, listeners and state are stored as given; null listeners are allowed and are then
      * simply not attached. The layout resource given to super is the same one getView inflates.
      */
     public MarkListAdapter(BaseActivity activity, List<SearchMark> marks, OnClickListener clickListener, OnMarkClickListener primaryListener, OnMarkClickListener secondaryListener, OnTouchListener touchListener, OnLongClickListener longClickListener, OnDragListener dragListener, Object state, boolean singleLine) {
          super(activity, R.layout.one_mark_row_layout);
          this.activity = activity;
          this.clickListener = clickListener;
          this.primaryListener = primaryListener;
          this.secondaryListener = secondaryListener;
          this.touchListener = touchListener;
          this.longClickListener = longClickListener;
          this.dragListener = dragListener;
          this.marks = marks;
          this.state = state;
          this.singleLine = singleLine;
     }

     /**
      * The result is passed to fillViewForMark as boldSectionHeaders, so on older SDKs the
      * baseline alignment and elegant text height steps are skipped.
      */
     private boolean isApi21OrHigher(){
          return Logger.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP);
     }

     /**
      * Returning false tells the list that some rows may be disabled, which lets it call isEnabled
      * per position and treat separators accordingly.
      */
     public boolean areAllItemsEnabled(){
          return false;
     }

     public int getCount(){
          return marks.size();
     }

     /**
      * Throws IndexOutOfBoundsException for a position outside the marks list; callers pass
      * positions below getCount.
      */
     public Object getItem(int position){
          return marks.get(position);
     }

     /**
      * Returns a row bound to the mark at position, reusing convertView and its holder when the
      * list offers one.
      */
     public View getView(int position, View convertView, ViewGroup parent){
          final SearchMark mark;
          mark = (SearchMark)getItem(position);
          // A null entry leaves the recycled view as it is (possibly null) instead of binding
          // anything.
          if(mark == null){
               return convertView;
          }

          View view = null;
          ViewHolder holder = null;
          // New rows are inflated without attaching them to the parent and get their holder stored
          // as the tag; recycled rows read the holder back from the tag, so every row from this
          // adapter carries a ViewHolder.
          if(convertView == null){
               LayoutInflater inflater = BaseActivity.getInflater(activity);
               int res = 0;
               res = R.layout.one_mark_row_layout;
               view = inflater.inflate(res, parent, false);
               holder = createHolder(view);
               view.setTag(holder);
          }else{
               view = convertView;
               holder = (ViewHolder)view.getTag();
          }

          // A new pair of wrappers is built on each bind so the listeners capture the mark for
          // this position, not one that an earlier use of the recycled view held.
          OnClickListener primaryClick = new OnClickListener(){
               public void onClick(View v){
                    if(primaryListener != null){
                         primaryListener.onMarkClick(mark);
                    }
               }
          };
          OnClickListener secondaryClick = new OnClickListener(){
               public void onClick(View v){
                    if(secondaryListener != null){
                         secondaryListener.onMarkClick(mark);
                    }
               }
          };
          // primaryClick becomes the general row click, secondaryClick the icon click, and the
          // adapter's clickListener the menu action listener.
          fillViewForMark(activity, mark, holder, position, getCount(), marks, primaryClick, secondaryClick, touchListener, dragListener, longClickListener, clickListener, state, singleLine, isApi21OrHigher());

          return view;
     }

     /**
      * Binds one mark into the holder's views. Returns without changes when holder or mark is
      * null. Section headers show only the action strip; folders show icon and title but no date,
      * flags or reminder; other marks show everything. Nearly every holder field is null-checked,
      * but once imageView and imageLayout exist, favoriteImg, flagImg and alarmImg must exist too.
      * totalCount and allMarks are used only for the separator after the row. context1 must be an
      * Activity for the baseline step to get a non-zero width.
      */
     public static void fillViewForMark(final Context context1, final SearchMark mark, ViewHolder holder, final int position, final int totalCount, final List<SearchMark> allMarks, OnClickListener clickListener, OnClickListener clickListenerImage, OnTouchListener touchListener, OnDragListener dragListener, final OnLongClickListener longClickListener, OnClickListener clickListenerAction1, Object state, boolean singleLine, boolean boldSectionHeaders){
          Logger.debug("MLAFVFM", "fillViewForMark>");
          if((holder != null) && (mark != null)){
               // The mark's color is painted behind the header strip, the content layout and the
               // total layout so the whole row shares one background.
               final int color = mark.getColor();
               final boolean markIsSectionHeader = mark.isSectionHeader;
               // The action strip is visible only for section headers; any other mark hides it.
               if(holder.actionTextLayout != null){
                    holder.actionTextLayout.setVisibility(markIsSectionHeader?((mark.isSectionHeader?View.VISIBLE:View.GONE)):android.view.View.GONE);
                    if(markIsSectionHeader){
                         holder.actionTextLayout.setTag(mark);
                         holder.actionTextLayout.setOnClickListener(clickListener);
                         holder.actionTextLayout.setBackgroundColor(color);
                    }
               }
               // Header label styling: mark font and size, bold, white text on a rounded drawable,
               // and the mark as tag so clickListener can identify it.
               if((holder.actionTextView != null) && markIsSectionHeader){
                    ViewUtils.applyFont(holder.actionTextView, context1);
                    float markTypeFontSize = FontSettings.getMarkFontSize();
                    ViewUtils.setTextSize(holder.actionTextView, markTypeFontSize);
                    holder.actionTextView.setTypeface(holder.actionTextView.getTypeface(), Typeface.BOLD);
                    final String actionText = "Ещё";
                    holder.actionTextView.setText(actionText);
                    final Drawable backgoundDnr = ResourceUtils.getDrawable(context1, R.drawable.create_talvovan_community_btn_more_rounded);
                    if(backgoundDnr != null){
                         BackgroundUtils.setBackground(holder.actionTextView, backgoundDnr);
                    }
                    // Padding is 5 dp vertically and four times that horizontally; for example, 10
                    // px becomes 40 px on the left and right.
                    final float padding5f = 5.0f;
                    int padding5px = ViewUtils.dpToPx(padding5f, context1);
                    holder.actionTextView.setPadding(padding5px * 4, padding5px, padding5px * 4, padding5px);
                    holder.actionTextView.setTextColor(Color.parseColor("#FFFFFF"));
                    holder.actionTextView.setTag(mark);
                    holder.actionTextView.setOnClickListener(clickListener);
               }
               // Headers hide the content layout entirely; other marks get it shown, tagged,
               // colored and wired to every non-null listener.
               final LinearLayout contentLayout = holder.contentLayout;
               if(contentLayout != null){
                    if(markIsSectionHeader){
                         contentLayout.setVisibility(android.view.View.GONE);
                    }else{
                         contentLayout.setTag(mark);
                         contentLayout.setOnClickListener(clickListener);
                         contentLayout.setBackgroundColor(color);
                         // Touch, drag and long-click listeners are attached only when supplied,
                         // so a null argument leaves any listener already on the view in place.
                         if(touchListener != null){
                              contentLayout.setOnTouchListener(touchListener);
                         }
                         if(dragListener != null){
                              contentLayout.setOnDragListener(dragListener);
                         }
                         if(longClickListener != null){
                              contentLayout.setOnLongClickListener(longClickListener);
                         }
                         contentLayout.setVisibility(android.view.View.VISIBLE);
                    }
               }
               // Child views that handle long-press pass it on with contentLayout as the view, so
               // the listener always gets the layout tagged with the mark, whichever child was
               // pressed.
               final OnLongClickListener longClickForwarder = new OnLongClickListener(){
                    public boolean onLongClick(View v){
                         if(longClickListener != null){
                              return longClickListener.onLongClick(contentLayout);
                         }
                         return false;
                    }
               };


               final boolean isFolder = mark.isFolder;
               // Alarm state drives three parts: 0 or more marks the alarm icon active and shows
               // the reminder line, above 0 starts the icon animation, and exactly 1 shows the
               // large clock on folders.
               int alarmState = mark.getAlarmState();
               // Horizontal space taken by the icon frame plus 5 dp; it stays 0 for headers or
               // rows without an icon, and it later indents the separator line.
               int imageShift = 0;
               final ImageView icon = holder.imageView;
               if(icon != null){
                    final RelativeLayout relativeLayout = holder.imageLayout;
                    if(relativeLayout != null){
                         // Headers hide the icon, its frame and the three badges, and stop any
                         // alarm animation left on a recycled view.
                         if(markIsSectionHeader){
                              icon.setVisibility(View.GONE);
                              holder.imageLayout.setVisibility(View.GONE);
                              holder.favoriteImg.setVisibility(View.GONE);
                              holder.flagImg.setVisibility(View.GONE);
                              holder.alarmImg.setVisibility(View.GONE);
                              // When updateTarget returns 0 for this stop request, pivot and
                              // rotation go back to 0 so a recycled row does not keep a tilted
                              // alarm icon.
                              final int alarmAnim2 = AnimationManager.updateTarget(AnimationManager.ALARM, holder.alarmImg, false, "markInListAlarmImg", state);
                              if(alarmAnim2 == 0){
                                   holder.alarmImg.setPivotX(0);
                                   holder.alarmImg.setPivotY(0);
                                   holder.alarmImg.setRotation(0);
                              }
                         }else{
                              // Folders get a folder frame drawable behind the icon, using a
                              // different image when the mark is an up entry; other marks clear
                              // the frame background.
                              if(isFolder){
                                   String spec = "";
                                   if(mark.isUp){
                                        spec = String.format("$user_image;@drawable;vmg_empty_scale=%sf;vmg_mark_folder_up_new", 1.0f);
                                   }else{
                                        spec = String.format("$user_image;@drawable;vmg_empty_scale=%sf;vmg_mark_folder_new", 1.0f);
                                   }
                                   Drawable dnr = ResourceUtils.loadDrawable(spec);
                                   BackgroundUtils.setBackground(holder.imageLayout, dnr);
                              }else{
                                   BackgroundUtils.setBackground(relativeLayout, null);
                              }
                              // The icon frame and the icon both use the secondary click, so
                              // tapping anywhere on the image reaches the same handler.
                              holder.imageLayout.setOnClickListener(clickListenerImage);
                              Drawable drawable = null;
                              // Folders show the mark's own icon and no badges; the alarm
                              // animation is stopped as for headers.
                              if(isFolder){
                                   holder.imageView.setImageDrawable(mark.getIcon());
                                   holder.favoriteImg.setVisibility(View.GONE);
                                   holder.flagImg.setVisibility(View.GONE);
                                   holder.alarmImg.setVisibility(View.GONE);
                                   final int alarmAnim2 = AnimationManager.updateTarget(AnimationManager.ALARM, holder.alarmImg, false, "markInListAlarmImg", state);
                                   if(alarmAnim2 == 0){
                                        holder.alarmImg.setPivotX(0);
                                        holder.alarmImg.setPivotY(0);
                                        holder.alarmImg.setRotation(0);
                                   }
                              }else{
                                   final Element element = mark.element;

                                   // Contacts get a generated avatar; any other element, including
                                   // null, gets an icon from ForumIcons.
                                   if((element != null) && (element instanceof BaseContact)){
                                        drawable = AvatarFactory.createAvatar((BaseContact) element, true);
                                   }else{
                                        drawable = ForumIcons.getIcon(element, true);
                                   }
                                   holder.imageView.setImageDrawable(drawable);
                                   // Three badges are drawn over the avatar: favorite star, flag
                                   // and alarm clock, each one third of the icon size. For a 48 by
                                   // 48 icon that is 16 by 16.
                                   final boolean isFavorite = FavoriteStore.isFavorite(mark.elementType, mark.elementId);
                                   final int iconWidth = ResourceUtils.getIconSize().width;
                                   final int iconHeight = ResourceUtils.getIconSize().height;
                                   final int flagWidth2 = iconWidth / 3;
                                   final int flagHeight2 = iconHeight / 3;
                                   // A favorite loads the plain star name; others append a suffix
                                   // to load the standard version.
                                   String favoriteImgSpec = String.format("@drawable;vmg_favorites_star%s", (isFavorite?"":"_standard"));
                                   final Drawable iconDnr = ResourceUtils.loadDrawable(favoriteImgSpec);
                                   holder.favoriteImg.setImageDrawable(iconDnr);
                                   String flagSpec = String.format("@drawable;%s", DateFormatter.getFlagIconName(mark.flag, false));
                                   final Drawable flagDnr = ResourceUtils.loadDrawable(flagSpec);
                                   holder.flagImg.setImageDrawable(flagDnr);
                                   // A negative alarm state loads the inactive clock; 0 or more
                                   // loads the active one. The animation decision below is
                                   // separate and needs a value above 0.
                                   final boolean showAlarm = (alarmState >= 0);
                                   final String alarmSubValue = showAlarm?"":"_inactive";
                                   String alarmSpec = String.format("@drawable;vmg_alarm%s", alarmSubValue);
                                   if(alarmState > 0){
                                        final int alarmAnim2 = AnimationManager.updateTarget(AnimationManager.ALARM, holder.alarmImg, true, "markInListAlarmImg", state);
                                        // The animation starts only when updateTarget does not
                                        // return a negative value for the start request.
                                        if(alarmAnim2 >= 0){
                                             BaseActivity.startAlarmAnimation(holder.alarmImg);
                                        }
                                   }else{
                                        final int alarmAnim2 = AnimationManager.updateTarget(AnimationManager.ALARM, holder.alarmImg, false, "markInListAlarmImg", state);
                                        if(alarmAnim2 == 0){
                                             holder.alarmImg.setPivotX(0);
                                             holder.alarmImg.setPivotY(0);
                                             holder.alarmImg.setRotation(0);
                                        }
                                   }
                                   Drawable alarmDnr = ResourceUtils.loadDrawable(alarmSpec);
                                   holder.alarmImg.setImageDrawable(alarmDnr);
                                   // Badge sizes are set on every bind because a recycled row may
                                   // come from a folder or header where the badges were hidden.
                                   ViewUtils.setSize(holder.favoriteImg, flagWidth2, flagHeight2);
                                   holder.favoriteImg.setVisibility(View.VISIBLE);
                                   ViewUtils.setSize(holder.flagImg, flagWidth2, flagHeight2);
                                   holder.flagImg.setVisibility(View.VISIBLE);
                                   ViewUtils.setSize(holder.alarmImg, flagWidth2, flagHeight2);
                                   holder.alarmImg.setVisibility(View.VISIBLE);
                              }

                              holder.imageView.setOnClickListener(clickListenerImage);
                              final Context context = context1;
                              final float imgLaySaf = 5.0f;
                              final int imgLayShift = 0;
                              // Shift is 5 dp plus the square frame side from sizeLayoutToImage;
                              // with 10 px for 5 dp and a 52 px frame, imageShift is 62.
                              int shift = imgLayShift + ViewUtils.dpToPx(imgLaySaf, context);
                              // Must run after the icon drawable is set, because the frame size
                              // comes from the image's measured size.
                              final int heightAndWidth = sizeLayoutToImage(context1, holder.imageLayout, holder.imageView);
                              shift += heightAndWidth;
                              imageShift = shift;
                              // Icon parts use the forwarder rather than longClickListener
                              // directly, so the listener sees contentLayout as the pressed view.
                              if(longClickListener != null){
                                   holder.imageLayout.setOnLongClickListener(longClickForwarder);
                                   holder.imageView.setOnLongClickListener(longClickForwarder);
                              }
                              if(touchListener != null){
                                   holder.imageLayout.setOnTouchListener(touchListener);
                                   holder.imageView.setOnTouchListener(touchListener);
                              }

                              icon.setVisibility(View.VISIBLE);
                              holder.imageLayout.setVisibility(View.VISIBLE);
                         }
                    }
               }
               // The large alarm clock overlay is hidden for headers and non-folders, with its
               // animation stopped; only folders can show it.
               final ImageView alarmAnimationImg = holder.alarmAnimationImage;
               if(alarmAnimationImg != null){
                    if(markIsSectionHeader || (!isFolder)){
                         final int alarmAnim2 = AnimationManager.updateTarget(AnimationManager.ALARM, alarmAnimationImg, false, "markInListAlarm", state);
                         if(alarmAnim2 == 0){
                              holder.alarmAnimationImage.setPivotX(0);
                              holder.alarmAnimationImage.setPivotY(0);
                              holder.alarmAnimationImage.setRotation(0);
                         }
                         holder.alarmAnimationImage.setVisibility(android.view.View.GONE);
                    }else{
                         // For a folder, a click on the clock overlay goes to the general row
                         // listener.
                         holder.alarmAnimationImage.setOnClickListener(clickListener);

                         // Only an alarm state of exactly 1 shows the overlay; any other value
                         // stops the animation and hides it.
                         if(alarmState == 1){
                              final int alarmAnim = AnimationManager.updateTarget(AnimationManager.ALARM, holder.alarmAnimationImage, true, "markInListAlarm", state);
                              // A non-negative result shows the overlay; only a positive result
                              // also reloads its drawable and moves it over the icon.
                              if(alarmAnim >= 0){
                                   if(alarmAnim > 0){
                                        // The clock scale is 3.0 for folders and 7*3/8 = 2.625 for
                                        // other marks.
                                        final float sizeMult = 3.0f;
                                        final float sizeMult1 = 7.0f * 3.0f / 8.0f;
                                        final float sizeMult2 = (isFolder?sizeMult:sizeMult1);
                                        String spec = String.format("@drawable;vmg_clock_color_scale=%sf", sizeMult2);
                                        Drawable dnr = ResourceUtils.loadDrawable(spec);
                                        holder.alarmAnimationImage.setImageDrawable(dnr);

                                        // Needs the icon already laid out with its drawable, since
                                        // the overlay's margins come from both measured sizes.
                                        centerAlarmOver(holder.alarmAnimationImage, holder.imageView);
                                   }
                                   holder.alarmAnimationImage.setVisibility(View.VISIBLE);
                              }
                         }else{
                              final int alarmAnim2 = AnimationManager.updateTarget(AnimationManager.ALARM, holder.alarmAnimationImage, false, "markInListAlarm", state);
                              if(alarmAnim2 == 0){
                                   holder.alarmAnimationImage.setPivotX(0);
                                   holder.alarmAnimationImage.setPivotY(0);
                                   holder.alarmAnimationImage.setRotation(0);
                              }

                              holder.alarmAnimationImage.setVisibility(android.view.View.GONE);
                         }

                         if(longClickListener != null){
                              holder.alarmAnimationImage.setOnLongClickListener(longClickForwarder);
                         }

                         if(touchListener != null){
                              holder.alarmAnimationImage.setOnTouchListener(touchListener);
                         }
                    }
               }
               // One date size is shared by the date line and the reminder text.
               final float textFontSize = FontSettings.getDateSize();
               // Single-line rows put the date in the bottom view; headers and folders hide it.
               // The top view is always hidden in this branch.
               if(singleLine){
                    if(holder.dateModTextBottom != null){
                         if(markIsSectionHeader){
                              holder.dateModTextBottom.setVisibility(android.view.View.GONE);
                         }else{
                              holder.dateModTextBottom.setOnClickListener(clickListener);
                              if(!isFolder){
                                   ViewUtils.applyTextSize(holder.dateModTextBottom, context1, textFontSize);
                                   final String dateModText = mark.getDateModText();
                                   holder.dateModTextBottom.setText(dateModText);

                                   // Elegant text height is enabled only on API 21 and higher,
                                   // matching the baseline alignment step below, which relies on
                                   // the same font metrics.
                                   if(boldSectionHeaders){
                                        if(Logger.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)){
                                             holder.dateModTextBottom.setElegantTextHeight(true);
                                        }
                                   }

                                   holder.dateModTextBottom.setVisibility(View.VISIBLE);
                              }else{
                                   holder.dateModTextBottom.setVisibility(android.view.View.GONE);
                              }
                         }
                    }
                    if(holder.dateModTextTop != null){
                         holder.dateModTextTop.setVisibility(android.view.View.GONE);
                    }
               }else{
                    // Two-line mode mirrors the single-line case with the top view, and always
                    // hides the bottom view.
                    if(holder.dateModTextTop != null){
                         if(markIsSectionHeader){
                              holder.dateModTextTop.setVisibility(android.view.View.GONE);
                         }else{
                              holder.dateModTextTop.setOnClickListener(clickListener);
                              if(!isFolder){
                                   ViewUtils.applyTextSize(holder.dateModTextTop, context1, textFontSize);
                                   final String dateModText = mark.getDateModText();
                                   holder.dateModTextTop.setText(dateModText);

                                   if(boldSectionHeaders){
                                        if(Logger.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)){
                                             holder.dateModTextTop.setElegantTextHeight(true);
                                        }
                                   }

                                   holder.dateModTextTop.setVisibility(View.VISIBLE);
                              }else{
                                   holder.dateModTextTop.setVisibility(android.view.View.GONE);
                              }
                         }
                    }
                    if(holder.dateModTextBottom != null){
                         holder.dateModTextBottom.setVisibility(android.view.View.GONE);
                    }
               }

               // Records whether the title line is visible; the alignment step below includes only
               // visible lines.
               boolean firstLineVisible = false;

               if(holder.markTextView != null){
                    if(markIsSectionHeader){
                         holder.markTextView.setVisibility(android.view.View.GONE);
                    }else{
                         ViewUtils.applyFont(holder.markTextView, context1);
                         final float fontSizeSp = FontSettings.getMarkFontSize();
                         ViewUtils.setTextSize(holder.markTextView, fontSizeSp);
                         ViewUtils.setLineSpacing(holder.markTextView, ViewUtils.dpToPx(FontSettings.getMarkLineSpacing(), context1));
                         // Up entries use white text and all other marks black, for the title and,
                         // below, the element line.
                         if(mark.isUp){
                              holder.markTextView.setTextColor(Color.parseColor("#FFFFFF"));
                         }else{
                              holder.markTextView.setTextColor(Color.parseColor("#000000"));
                         }
                         // Bold is applied on top of the current typeface, after applyFont has set
                         // the font.
                         holder.markTextView.setTypeface(holder.markTextView.getTypeface(), Typeface.BOLD);
                         holder.markTextView.setSingleLine(true);
                         holder.markTextView.setEllipsize(TextUtils.TruncateAt.END);
                         // The title is built from a size 10 percent above the configured sp value
                         // in pixels, together with the view's current text size and paint; with
                         // 16 sp at density 2 that is 32 * 1.1 = 35.2 px.
                         final float textSize = ViewUtils.spToPx(fontSizeSp, context1) * 1.1f;
                         CharSequence finalText = mark.getTitle(textSize, holder.markTextView.getTextSize(), holder.markTextView.getPaint());
                         holder.markTextView.setText(finalText);
                         holder.markTextView.setOnClickListener(clickListener);
                         if(longClickListener != null){
                              holder.markTextView.setOnLongClickListener(longClickForwarder);
                         }

                         if(touchListener != null){
                              holder.markTextView.setOnTouchListener(touchListener);
                         }

                         if(boldSectionHeaders){
                              if(Logger.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)){
                                   holder.markTextView.setElegantTextHeight(true);
                              }
                         }

                         holder.markTextView.setVisibility(View.VISIBLE);
                         firstLineVisible = true;
                    }
               }

               // Records whether the element line is visible, for the alignment step.
               boolean thirdLineVisible = false;

               if(holder.elementTextView != null){
                    if(markIsSectionHeader){
                         holder.elementTextView.setVisibility(android.view.View.GONE);
                    }else{
                         holder.elementTextView.setOnClickListener(clickListener);
                         ViewUtils.applyFont(holder.elementTextView, context1);
                         final float fontSizeSp = FontSettings.getMarkFontSize();
                         ViewUtils.setTextSize(holder.elementTextView, fontSizeSp);
                         // Up entries show white element text; other marks use a gray.
                         if(mark.isUp){
                              holder.elementTextView.setTextColor(Color.parseColor("#FFFFFF"));
                         }else{
                              holder.elementTextView.setTextColor(Color.parseColor("#767676"));
                         }
                         holder.elementTextView.setEllipsize(TextUtils.TruncateAt.END);

                         // Element text is written when the mark has an element, and cleared otherwise.
                         if(mark.element != null){
                              final String elementText = mark.getElementText();
                              CharSequence finalText = elementText;
                              holder.elementTextView.setText(finalText);
                         }else{
                              holder.elementTextView.setText("");
                         }
                         holder.elementTextView.setOnClickListener(clickListener);
                         if(longClickListener != null){
                              holder.elementTextView.setOnLongClickListener(longClickForwarder);
                         }

                         if(touchListener != null){
                              holder.elementTextView.setOnTouchListener(touchListener);
                         }

                         if(boldSectionHeaders){
                              if(Logger.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)){
                                   holder.elementTextView.setElegantTextHeight(true);
                              }
                         }

                         holder.elementTextView.setVisibility(View.VISIBLE);
                         thirdLineVisible = true;
                    }
               }

               // Set only when the reminder line is shown, that is a non-folder mark with an alarm
               // state of 0 or more.
               boolean fourthLineVisible = false;

               if(holder.reminderLayout != null){
                    if(markIsSectionHeader){
                         holder.reminderLayout.setVisibility(android.view.View.GONE);
                    }else{
                         holder.reminderLayout.setOnClickListener(clickListener);
                         // Folders never show the reminder line, whatever their alarm state.
                         if(isFolder){
                              holder.reminderLayout.setVisibility(android.view.View.GONE);
                         }else{
                              // The reminder icon and text are filled only when they will be
                              // shown; when hidden they keep whatever the last bind put there.
                              final boolean showReminder = (alarmState >= 0);
                              fourthLineVisible = showReminder;
                              if(showReminder){
                                   if(holder.reminderImg != null){
                                        String dnrSpec = String.format("$user_image;@drawable;vmg_empty_scale=%sf;vmg_clock_color", 2.5f);
                                        Drawable dnr = ResourceUtils.loadDrawable(dnrSpec);
                                        holder.reminderImg.setImageDrawable(dnr);
                                        if(longClickListener != null){
                                             holder.reminderImg.setOnLongClickListener(longClickForwarder);
                                        }

                                        if(touchListener != null){
                                             holder.reminderImg.setOnTouchListener(touchListener);
                                        }
                                   }
                                   if(holder.reminderText != null){
                                        ViewUtils.applyTextSize(holder.reminderText, context1, textFontSize);
                                        final String reminderText = mark.getReminderText();
                                        holder.reminderText.setText(reminderText);

                                        if(boldSectionHeaders){
                                             if(Logger.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)){
                                                  holder.reminderText.setElegantTextHeight(true);
                                             }
                                        }
                                        if(longClickListener != null){
                                             holder.reminderText.setOnLongClickListener(longClickForwarder);
                                        }

                                        if(touchListener != null){
                                             holder.reminderText.setOnTouchListener(touchListener);
                                        }
                                   }
                              }
                              // The layout is shown or hidden on every bind so a recycled row
                              // never keeps a reminder from its previous mark.
                              holder.reminderLayout.setVisibility(showReminder?(android.view.View.VISIBLE):android.view.View.GONE);
                         }

                         if(longClickListener != null){
                              holder.reminderLayout.setOnLongClickListener(longClickForwarder);
                         }

                         if(touchListener != null){
                              holder.reminderLayout.setOnTouchListener(touchListener);
                         }
                    }
               }
               // The menu button is tagged with the mark so clickListenerAction1 can get the mark
               // from the view.
               if(holder.menuBtn != null){
                    if(markIsSectionHeader){
                         holder.menuBtn.setVisibility(android.view.View.GONE);
                    }else{
                         String spec = "@drawable;vmg_message_menu";
                         Drawable dnr = ResourceUtils.loadDrawable(spec);
                         holder.menuBtn.setImageDrawable(dnr);
                         holder.menuBtn.setTag(mark);
                         holder.menuBtn.setOnClickListener(clickListenerAction1);
                         // Up folders keep the button's space but hide it (INVISIBLE), so the text
                         // column width matches other rows.
                         final boolean hidden = mark.isFolder && mark.isUp;
                         holder.menuBtn.setVisibility(hidden?android.view.View.INVISIBLE:android.view.View.VISIBLE);
                    }
               }
               // The action layout is updated only when an action listener is supplied; otherwise
               // its visibility and listener stay as the layout or earlier binds left them.
               RelativeLayout actionLayout = holder.menuBtnLayout;
               if((clickListenerAction1 != null) && (actionLayout != null)){
                    actionLayout.setVisibility(markIsSectionHeader?android.view.View.GONE:android.view.View.VISIBLE);

                    if(actionLayout != null){
                         actionLayout.setTag(mark);
                         actionLayout.setOnClickListener(clickListenerAction1);
                    }
               }

               // The outer layout gets the mark font, the general click and the mark color on
               // every bind, header or not.
               final LinearLayout totalLayout = holder.totalLayout;
               if(totalLayout != null){
                    ViewUtils.applyFont(totalLayout, context1);
                    totalLayout.setOnClickListener(clickListener);
                    totalLayout.setBackgroundColor(color);
               }
               // Separator under the row: hidden for headers, and otherwise kept in place as
               // INVISIBLE when not drawn, so row height stays the same.
               final LinearLayout bottomLayout = holder.bottomLineLayout;
               if(bottomLayout != null){
                    if(markIsSectionHeader){
                         bottomLayout.setVisibility(View.GONE);
                    }else{
                         // No separator after up entries or after the last row. For example, with
                         // 5 rows, position 4 never gets one.
                         boolean bottomShown = (!mark.isUp) && (position != (totalCount - 1));
                         if(isFolder){
                              // Looks one entry ahead; a null next entry counts as a folder, so
                              // the separator stays.
                              if((bottomShown) && (position < (totalCount - 1))){
                                   SearchMark nextMark = allMarks.get(position + 1);
                                   boolean nextIsFolder = true;
                                   if(nextMark != null){
                                        nextIsFolder = nextMark.isFolder;
                                   }
                                   // a folder gets a separator only when the next mark is a folder too
                                   bottomShown = nextIsFolder;
                              }
                         }

                         // Used as the top, right and bottom padding, all 0.
                         final int sixpx = 0;

                         // The line starts 5 dp past the icon space; with imageShift 62 and 10 px
                         // for 5 dp, the left padding is 72.
                         int topLinePadding = imageShift + ViewUtils.dpToPx(5.0f, context1);

                         bottomLayout.setPadding(topLinePadding, sixpx, sixpx, sixpx);

                         bottomLayout.setVisibility(bottomShown?android.view.View.VISIBLE:android.view.View.INVISIBLE);

                         if(bottomShown){
                              // Folders draw both separator strips in one light color; other marks
                              // use two slightly different shades.
                              if(holder.bottomLineTopColor != null){
                                   holder.bottomLineTopColor.setBackgroundColor(Color.parseColor(isFolder?"#F3F4F7":"#DEE5EB"));
                              }

                              if(holder.bottomLineBottomColor != null){
                                   holder.bottomLineBottomColor.setBackgroundColor(Color.parseColor(isFolder?"#F3F4F7":"#D3D7DD"));
                              }
                         }
                    }
               }

               // The element scroll view is hidden for headers and otherwise shown and wired to
               // the general click.
               if(holder.elementScrollView != null){
                    holder.elementScrollView.setVisibility(markIsSectionHeader?android.view.View.GONE:android.view.View.VISIBLE);
                    holder.elementScrollView.setOnClickListener(clickListener);
               }

               // Baseline alignment: each visible text line is measured, and the lines are moved
               // so their text, not their boxes, is centered against the taller of the text block
               // and the icon height.
               if((boldSectionHeaders) && (Logger.isSdkAtLeast(android.os.Build.VERSION_CODES.LOLLIPOP))){
                    if(holder.allTextParentLayout != null){
                         // Order matters: index 0 is the top visible line, and its descent is used
                         // as the base for the centering offsets below.
                         ArrayList<TextView> textViews = new ArrayList<TextView>();
                         if(firstLineVisible){
                              textViews.add(holder.markTextView);
                         }
                         if(thirdLineVisible){
                              textViews.add(holder.elementTextView);
                         }
                         if(fourthLineVisible){
                              textViews.add(holder.reminderText);
                         }

                         if(textViews.size() > 0){
                              // descents[i] is measured height minus baseline, that is the space
                              // below the baseline; for a 40 px view with baseline 32 it is 8.
                              final int[] descents = new int[textViews.size()];
                              final int[] baselines = new int[textViews.size()];
                              // Width limit for measuring is the activity window width; for a
                              // non-Activity context it stays 0, so the lines are measured with at
                              // most 0 width.
                              int mssw = 0;
                              if(context1 instanceof Activity){
                                   Activity activity = (Activity)context1;
                                   Point screenSize = ScreenUtils.getActivityWindowSize(activity);
                                   mssw = screenSize.x;
                              }
                              int spw = View.MeasureSpec.makeMeasureSpec(mssw, View.MeasureSpec.AT_MOST);
                              int sph = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                              int tot1 = 0;
                              // tot1 adds each line's height and subtracts twice its descent, the
                              // visible text height once descent-sized space above and below is
                              // removed; a 40 px line with descent 8 adds 24.
                              for(int i = 0; i < textViews.size(); i++){
                                   TextView tv = textViews.get(i);
                                   tv.measure(spw, sph);
                                   int h = tv.getMeasuredHeight();
                                   tot1 += h;
                                   baselines[i] = tv.getBaseline();
                                   descents[i] = h - baselines[i];
                                   tot1 -= descents[i] * 2;
                              }

                              // The parent is measured so sz can take its height; sz is never
                              // smaller than the icon height.
                              holder.allTextParentLayout.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                              int h0 = ResourceUtils.getIconSize().height;
                              int sz = Math.max(holder.allTextParentLayout.getMeasuredHeight(), h0);

                              // One line: its parent moves by half the gap between sz and the
                              // line's full height; with sz 60, tot1 24 and descent 8 that is (60
                              // - 40) / 2 = 10 px down.
                              if(textViews.size() == 1){
                                   float lrLeft = (float)(sz - (tot1 + descents[0] * 2)) * 0.5f;

                                   View lrLayout = (View)textViews.get(0).getParent();
                                   lrLayout.setTranslationY(lrLeft);
                              }else if(textViews.size() == 2){
                                   int d0 = descents[0];
                                   int d1 = descents[1];
                                   int d01 = d0 + d1;
                                   int d01f = d01 * 3 / 4;
                                   if(d01f < d0){
                                   }else{
                                        d0 = d01f;
                                   }
                                   // The second line's grandparent moves up by the part of the
                                   // combined descent beyond d0, -5 px in the example, bringing
                                   // the two lines closer.
                                   View lrLayout = (View)textViews.get(1).getParent().getParent();
                                   lrLayout.setTranslationY(d0 - d01);

                                   // The first line's parent then moves to center the pair: with
                                   // sz 60, tot1 30 and d0 15 the shift is (60 - 30 - 15) / 2 - 8
                                   // = -0.5 px.
                                   float amountToCenterThem = ((sz - tot1 - d0) * 0.5f - descents[0] * 1.0f);

                                   lrLayout = (View)textViews.get(0).getParent();
                                   lrLayout.setTranslationY(amountToCenterThem);
                              }else if(textViews.size() == 3){
                                   int d0 = descents[0];
                                   int d1 = descents[1];
                                   int d2 = descents[2];
                                   int d01 = (d0 + d1);
                                   int d12 = (d1 + d2);
                                   int d0_12 = Math.max(d01, d12);
                                   int d0_12f = d0_12 * 3 / 4;
                                   // Lines two and three move their grandparents while line one
                                   // moves its parent, so the row layout must nest the text views
                                   // to match.
                                   View lrLayout = (View)textViews.get(1).getParent().getParent();
                                   lrLayout.setTranslationY(d0_12f - (d0 + d1));
                                   lrLayout = (View)textViews.get(2).getParent().getParent();
                                   lrLayout.setTranslationY(d0_12f - (d1 + d2));

                                   // The block is centered using twice the target gap; with sz 60
                                   // and tot1 20 the first parent moves (60 - 20 - 26) / 2 - 8 =
                                   // -1 px.
                                   float amountToCenterThem = ((sz - tot1 - d0_12f * 2) * 0.5f - descents[0] * 1.0f);

                                   lrLayout = (View)textViews.get(0).getParent();
                                   lrLayout.setTranslationY(amountToCenterThem);
                              }
                         }
                    }
               }
               Logger.debug("MLAFVFM", "fillViewForMark<");
          }
     }

     /**
      * Gives an element's name, or an empty string for a null element, so callers can set text
      * without a null check.
      */
     public static String textOrEmpty(final Element element){
          if(element == null){
               return "";
          }
          return element.getName();
     }

     /**
      * Looks up every row part once per inflated row; a missing id leaves that field null, which
      * fillViewForMark skips for most fields. Returns null for a null parent.
      */
     public static ViewHolder createHolder(View parent){
          ViewHolder holder = null;
          if(parent != null){
               holder = new ViewHolder();

               holder.actionTextLayout = (LinearLayout)parent.findViewById(R.id.oneMarkActionTextLayout);
               holder.actionTextView = (TextView)parent.findViewById(R.id.oneMarkActionTextView);

               holder.dateModTextTop = (TextView)parent.findViewById(R.id.oneMarkDateModTextTop);
               holder.dateModTextBottom = (TextView)parent.findViewById(R.id.oneMarkDateModTextBottom);
               holder.reminderText = (TextView)parent.findViewById(R.id.oneMarkReminderText);
               holder.imageView = (ImageView)parent.findViewById(R.id.oneMarkImageView);
               holder.favoriteImg = (ImageView)parent.findViewById(R.id.oneMarkFavoriteImg);
               holder.flagImg = (ImageView)parent.findViewById(R.id.oneMarkFlagImg);
               holder.alarmImg = (ImageView)parent.findViewById(R.id.oneMarkAlarmImg);
               holder.alarmAnimationImage = (ImageView)parent.findViewById(R.id.oneMarkAlarmAnimationImage);
               holder.reminderImg = (ImageView)parent.findViewById(R.id.oneMarkReminderImg);
               holder.reminderLayout = (LinearLayout)parent.findViewById(R.id.oneMarkReminderLayout);
               holder.markTextView = (TextView)parent.findViewById(R.id.oneMarkTextView);
               holder.elementTextView = (TextView)parent.findViewById(R.id.oneMarkElementTextView);
               holder.menuBtnLayout = (RelativeLayout)parent.findViewById(R.id.oneMarkMenuBtnLayout);
               holder.menuBtn = (ImageView)parent.findViewById(R.id.oneMarkMenuBtn);
               holder.totalLayout = (LinearLayout)parent.findViewById(R.id.oneMarkTotalLayout);
               holder.contentLayout = (LinearLayout)parent.findViewById(R.id.oneMarkContentLayout);
               holder.imageLayout = (RelativeLayout)parent.findViewById(R.id.oneMarkImageRelativeLay);
               holder.elementScrollView = (HorizontalScrollView)parent.findViewById(R.id.oneMarkElementScrollView);
               holder.bottomLineLayout = (LinearLayout)parent.findViewById(R.id.oneMarkBottomLineLayout);
               holder.bottomLineTopColor = (ImageView)parent.findViewById(R.id.oneMarkBottomLineTopColor);
               holder.bottomLineBottomColor = (ImageView)parent.findViewById(R.id.oneMarkBottomLineBottomColor);
               holder.allTextParentLayout = (RelativeLayout)parent.findViewById(R.id.oneMarkAllTextParentLayout);
          }

          return holder;
     }


     /**
      * Puts the alarm image horizontally centered on the icon with its bottom edge at the icon's
      * bottom, using margins. The alarm's layout params must be RelativeLayout params, or the cast
      * throws ClassCastException.
      */
     public static void centerAlarmOver(ImageView alarm, ImageView underMe){
          if((alarm != null) && (underMe != null)){
               underMe.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
               int underMeHeight = underMe.getMeasuredHeight();
               int underMeWidth = underMe.getMeasuredWidth();

               alarm.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
               int alarmHeight = alarm.getMeasuredHeight();
               int alarmWidth = alarm.getMeasuredWidth();

               // Left margin is half the width difference; a 48 px icon and a 24 px alarm give 12.
               // The top margin, 48 - 24 = 24, lines up the bottom edges.
               int targetX = (underMeWidth - alarmWidth) / 2;

               ViewGroup.MarginLayoutParams lp = (RelativeLayout.LayoutParams)alarm.getLayoutParams();
               lp.setMargins(targetX, underMeHeight - alarmHeight, 0, 0);
               alarm.setLayoutParams(lp);
          }
     }

     /**
      * Makes the icon frame a square large enough to hold the image and returns its side in
      * pixels, or 0 when the layout or image is null. The layout must already have layout params,
      * as an inflated row's views do.
      */
     public static int sizeLayoutToImage(Context context, RelativeLayout l, ImageView image){
          int frameHeight = 0;
          if((l != null) && (image != null)){
               int newFrameSize = 0;
               ViewGroup.LayoutParams lp = l.getLayoutParams();
               // The image is measured unconstrained so the frame follows the drawable's own size,
               // not earlier layout.
               int unspecifiedSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
               image.measure(unspecifiedSpec, unspecifiedSpec);
               int imgHeight = image.getMeasuredHeight();
               int imgWidth = image.getMeasuredWidth();
               int imgSaf = ViewUtils.dpToPx(5.0f, context);
               // Frame side is twice (half the diagonal, truncated, plus 1); for a 40 by 30 image
               // the diagonal is 50, giving (25 + 1) * 2 = 52.
               double diagonal = Math.sqrt((imgHeight * imgHeight) + (imgWidth * imgWidth));
               final double sqrt2Div2 = 1 / 2.0;
               final int oneToMakeStrictlyLarger = 1;
               newFrameSize = (int)(diagonal * sqrt2Div2) + oneToMakeStrictlyLarger;

               newFrameSize = newFrameSize * 2;

               // Height and width are set to the same value so the frame stays square whatever the
               // image's aspect ratio.
               lp.height = newFrameSize;
               lp.width = newFrameSize;

               l.setLayoutParams(lp);
               frameHeight = newFrameSize;
          }

          return frameHeight;
     }

     /**
      * Callback that receives the mark bound to the clicked row rather than the clicked view.
      */
     public interface OnMarkClickListener{
          void onMarkClick(SearchMark mark);
     }

     /**
      * Per-row cache of child views, stored as the row's tag by getView so recycled rows skip the
      * lookups.
      */
     public static final class ViewHolder{
          LinearLayout actionTextLayout;
          TextView actionTextView;

          ImageView imageView;
          ImageView favoriteImg;
          ImageView flagImg;
          ImageView alarmImg;
          ImageView reminderImg;
          ImageView alarmAnimationImage;
          LinearLayout reminderLayout;
          HorizontalScrollView elementScrollView;
          TextView dateModTextTop;
          TextView dateModTextBottom;
          TextView reminderText;
          TextView markTextView;
          TextView elementTextView;
          RelativeLayout menuBtnLayout;
          ImageView menuBtn;
          LinearLayout totalLayout;
          LinearLayout contentLayout;
          RelativeLayout imageLayout;
          LinearLayout bottomLineLayout;
          ImageView bottomLineTopColor;
          ImageView bottomLineBottomColor;
          RelativeLayout allTextParentLayout;
     }
}
