/*
 * Shows one forum module's conversations as a list that loads more pages as the user scrolls to
 * its end. onActivityCreated builds the list with a header spacer and a loading footer, then
 * starts LoadConversationsTask. That task fetches page+1 from the forum manager, appends the rows
 * to ConversationAdapter and updates page, hasMore, the footer and the empty view. The refresh
 * item and a new-conversation result clear the adapter, call restartPaging, reset page to -1 and
 * start a fresh task. A tap looks up the conversation in the adapter, stores it in the forum
 * session and hands its id to the hosting activity's listener.
 */
package app.forum.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.api.ForumApi.PagedResult;
import app.common.BackgroundTask;
import app.common.MenuIconTinter;
import app.core.data.model.ForumCatalog;
import app.data.forum.ConversationPage;
import app.data.forum.ForumConversation;
import app.util.ColorParser;
import app.util.DateFormatter;
import app.util.DimensionUtils;
import app.util.ErrorLogger;

import com.FAHAD780.anime.news.R;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Paged list of one forum module's conversations. page is the index of the last page loaded, and
 * each load asks for page+1 with pageSize items. hasMore turns false once a page comes back short,
 * and true again at a reload.
 */
public class ConversationBoxFragment extends Fragment {
    /**
     * Shown instead of the list when the adapter holds no rows, and hidden while a load is
     * starting or a reload is clearing rows.
     */
    public TextView emptyView;
    public ListView listView;
    /**
     * Loading footer, attached while hasMore is true and removed once a short page arrives;
     * restartPaging inflates a new one.
     */
    public View footerView;
    public ApplicationContext appContext;
    /**
     * Starts at -1 so that the first request, page+1, asks for page 0; every reload sets it back
     * to -1 before starting a task.
     */
    public int page = -1;
    /**
     * With 20, a reply of 13 rows ends paging, while a reply of exactly 20 keeps it going.
     */
    public int pageSize = 20;
    public boolean hasMore = true;
    public ConversationAdapter conversationAdapter;
    /**
     * Set in onAttach from the hosting activity.
     */
    public ConversationSelectedListener listener;
    /**
     * Catalog entry for the module, read in onActivityCreated; its sign-in state decides which
     * screen the new-conversation item opens.
     */
    public ForumCatalog moduleInfo;
    /**
     * Read from the ARG_MODULE_ID argument in onActivityCreated and passed to every fetch and
     * every started activity.
     */
    public long moduleId;
    /**
     * Checked by the scroll listener before it starts a task; onPostExecute sets it false after a
     * successful page.
     */
    public boolean loading = false;
    /**
     * Current or last load. The scroll listener and refresh start a new one only after this
     * reports FINISHED, and a non-null value in onActivityCreated means data already exists, so it
     * is shown again instead of reloaded.
     */
    public LoadConversationsTask loadTask;

    // The activity that creates an instance of this fragment must implement
    // this interface in order to receive event callbacks. It is passed the
    // module id and the id of the conversation that the user selected.
    public interface ConversationSelectedListener {
        public void onConversationSelected(Long moduleId, String conversationId);
    }

    /**
     * Reads the theme's actionBarSize attribute as pixels for sizing the list header; returns -1
     * when the attribute gives no size.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        int[] abSzAttr = new int[]{R.attr.actionBarSize};
        TypedArray a = this.getActivity().obtainStyledAttributes(tv.data, abSzAttr);
        actionBarHeight = a.getDimensionPixelSize(0, -1);
        // Returns the TypedArray to the system; it must not be read after this.
        a.recycle();
        return actionBarHeight;
    }

    /**
     * Plays the fast fade-out on the progress bar and hides it at the end through
     * HideProgressListener; does nothing when the fragment has no view, and logs any failure
     * instead of throwing.
     */
    public final void fadeOutProgressBar() {
        try {
            if (getView() != null) {
                ProgressBar p = ((ProgressBar) getView().findViewById(R.id.progress));
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                animation.setAnimationListener(new HideProgressListener(p));
                p.startAnimation(animation);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

	/**
	 * Sets its progress bar to GONE when the fade ends, so the bar takes no space afterwards; the
	 * other two callbacks do nothing.
	 */
	public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;
 
		public HideProgressListener(ProgressBar progressBar){
            this.progressBar = progressBar;
        }

		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
 
    }
	
    /**
     * position counts the header view added in onActivityCreated, so the adapter index is position
     * - 1. The selection is stored in forumSession before the listener is told.
     */
    public final void openConversation(int position) {
    	// Example: tapping the first conversation gives position 1 and adapter index 0.
    	ForumConversation f = conversationAdapter.getItem(position - 1);
    	appContext.forumSession.selectedConversation = f;
		listener.onConversationSelected(moduleId, f.id);
    }
    
    /**
     * A reload pages from the start again: after the last page hasMore is set again and a new
     * loading footer is added.
     */
    public final void restartPaging() {
        // Acts only when paging had ended. While hasMore is still true the old footer is still
        // attached, and adding another would show two.
        if (!hasMore) {
            hasMore = true;
            footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
            listView.addFooterView(footerView, null, false);
        }
    }

    /**
     * Makes the progress bar visible again after an earlier fade; any failure, such as the
     * fragment having no view, is logged.
     */
    public final void showProgressBar() {
        try
        {
            ProgressBar p = ((ProgressBar)this.getView().findViewById(R.id.progress));
            p.setVisibility(View.VISIBLE);
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }    
	
    /**
     * onPreExecute hides the empty view and shows progress, doInBackground fetches one page, and
     * onPostExecute applies the result to the list; its status gates every new load.
     */
    public class LoadConversationsTask extends BackgroundTask<Void, Void, PagedResult<ConversationPage>> {

        @Override
        public void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            showProgressBar();
        }

        @Override
        public PagedResult<ConversationPage> doInBackground(Void... params) {
            try {
            	// Asks for the page after the last one loaded without changing page. page advances
            	// only in onPostExecute on success, so a failed load asks for the same page again.
            	// Any exception becomes a null result, which onPostExecute treats as a failure.
            	return appContext.forumManager.getConversations(moduleId, page+1, pageSize);
            } catch (Exception e) {
                ErrorLogger.log(e);
                return null;
            }
        }

		@Override
		public void onProgressUpdate(Void... values) {
		}

        @Override
        public void onPostExecute(PagedResult<ConversationPage> result) {
            // Stops if the fragment was detached during the fetch, since the views and getString
            // need an attached fragment.
            if (!isAdded()) {
                return;
            }

        	// Success needs a result flagged success that carries a non-null conversation list; an
        	// empty list still counts and advances page.
        	if (result != null && result.success && result.data != null && result.data.conversations != null && result.data.conversations.size() >= 0) {
                // Example: the first load moves page from -1 to 0, and the next from 0 to 1.
                page = page + 1;
                // The first page creates the adapter over the returned list, choosing the dark or
                // light card layout by theme; later pages are appended to it.
                if (conversationAdapter == null) {
                    if (appContext.themeManager.isDark()) {
                        conversationAdapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark);
                    } else {
                        conversationAdapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light);
                    }
                    listView.setAdapter(conversationAdapter);
                } else {
                    conversationAdapter.addAll(result.data.conversations);
                    // After the view is rebuilt, the new list may not have the adapter yet, so it
                    // is attached here.
                    if (listView.getAdapter() == null) {
                        listView.setAdapter(conversationAdapter);
                    }
                }

                // Example: with pageSize 20, a page of 7 ends paging. A full last page leaves
                // hasMore true, so one more fetch returns 0 rows, and 0 < 20 then ends it.
                if (result.data.conversations.size() < pageSize) {
                    hasMore = false;
                }

                if (hasMore == false)
                {
             	   // Removes the loading footer so no spinner stays below the last row.
             	   listView.removeFooterView(footerView);
                }
                

                /* Set visibility of empty text */
               if (conversationAdapter == null || conversationAdapter.getCount() == 0) {
                   listView.setVisibility(View.GONE);
                   emptyView.setVisibility(View.VISIBLE);
               }
               else
               {
                   listView.setVisibility(View.VISIBLE);
                   emptyView.setVisibility(View.GONE);
               }
                
                // On first load, scroll to first position
                if (page == 0)
                {
                    // Moves to the first row just below the header spacer.
                    listView.setSelectionAfterHeaderView();
                }
 
                loading = false;
                fadeOutProgressBar();
            } else {
                // On failure page stays unchanged. The list is hidden only when it holds no rows,
                // and the server's message is shown, or the standard error when there is none.
                if (conversationAdapter == null || conversationAdapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
                String msg;
                if (result != null && result.message != null && result.message.length() > 0) {
                    msg = result.message;
                } else {
                    msg = getString(R.string.standard_error_message);
                }
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            }

            // finally fade-out progressbar
            fadeOutProgressBar();
        }
    }
    
    /**
     * Conversationbox array adapter
     */
    public class ConversationAdapter extends ArrayAdapter<ForumConversation> {
        public LayoutInflater inflater;
        public List<ForumConversation> conversations;
        public int layoutResId;
        public ApplicationContext appContext;

        /**
         * layoutId only goes to ArrayAdapter; getView inflates rows from cardLayout, the card
         * layout chosen by theme, and reads them from conversations, the same list given to
         * ArrayAdapter.
         */
        public ConversationAdapter(Context context, int layoutId, List<ForumConversation> conversations, int cardLayout) {
            super(context, layoutId, conversations);
            appContext = (ApplicationContext)context.getApplicationContext();
            this.conversations = conversations;
            this.layoutResId = cardLayout;
            inflater = (LayoutInflater)appContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Create view from xml
         */
        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // Reuses a recycled row's ViewHolder or inflates the card and caches its child views,
            // then fills avatar, author, time, colours and title from the conversation. Any
            // exception is logged and the view passed in is returned.
            try {
            	
            	ViewHolder holder;
                if (v == null) {
                    v = inflater.inflate(layoutResId, null, false);

                    holder = new ViewHolder();
                    holder.authorView = (TextView)v.findViewById(R.id.conversationauthor);
                    holder.timeView = (TextView)v.findViewById(R.id.conversationtime);
                    holder.titleView = (TextView)v.findViewById(R.id.conversationtitle);
                    holder.contentView = (TextView)v.findViewById(R.id.shortcontent);
                    holder.avatarView = (SimpleDraweeView)v.findViewById(R.id.usericon);

                    // The holder is kept in the view's tag so a recycled row skips the
                    // findViewById lookups.
                    v.setTag(holder);
                } else {
                    holder = (ViewHolder)v.getTag();
                }

                final ForumConversation f = conversations.get(position);

                String avatarUrl = null;
            	String username = null;
                // Author data sits in extras under a key equal to the conversation's name. That
                // entry is a map whose icon_url is a String and whose username is raw bytes.
                if (f.extras != null) {
                	if (f.extras.containsKey(f.name)) {
                	    HashMap<String, Object> addProperty = (HashMap<String, Object>)f.extras.get(f.name);
                    	if (addProperty.containsKey("icon_url")) {
                			avatarUrl = (String)addProperty.get("icon_url");
    	            	}
    	            	if (addProperty.containsKey("username")) {
                			// The bytes are decoded with the platform's default charset.
                			username = new String((byte[])addProperty.get("username"));
                		}
                	}
                }

                // An absent or empty URL, as with no extras, shows the theme's default avatar.
                if (avatarUrl != null && avatarUrl.length() > 0)
                {
                    Uri uri = Uri.parse(avatarUrl);
	        		    DraweeController controller = Fresco.newDraweeControllerBuilder()
	        				    .setUri(uri)
	        				    .setAutoPlayAnimations(true)
	        				    .setOldController(holder.avatarView.getController())
	        				    .build();
	        	        holder.avatarView.setController(controller);
                }
                else
                {
            	    if (appContext.themeManager.isDark()) {
            		    holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
            	    } else {
            		    holder.avatarView.setImageResource(R.drawable.default_avatar_light);
            	    }
                }
               
                // Falls back to the conversation's name when extras give no username.
                String author = username != null ? username: f.name;
            	holder.authorView.setText(author);
            	if (f.date != null ) {
            		holder.timeView.setVisibility(View.VISIBLE);
            		// When DateFormatter.isSameDay reports the same day as now, only the time is
            		// shown, otherwise the date; both use the device's default time zone.
            		if (DateFormatter.isSameDay(f.date, new Date())) {
                		holder.timeView.setText(DateFormatter.formatTime(appContext, f.date, TimeZone.getDefault()));
                	} else {
                		holder.timeView.setText(DateFormatter.formatDate(appContext, f.date, TimeZone.getDefault()));
                	}
            	} else {
            		// With no date the view stays visible but blank, so a recycled row does not
            		// keep another row's time.
            		holder.timeView.setVisibility(View.VISIBLE);
            		holder.timeView.setText("");
            	}
                // Colours are set on every bind because a recycled view keeps whatever an earlier
                // bind left on it.
                if (appContext.themeManager.isDark()) {
                    holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                } else {
                    holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                }

                // A missing or empty title hides the title view; it is shown again when a later
                // row bound to the same view has a title.
                if (f.title != null && f.title.length() > 0) {
                	holder.titleView.setVisibility(View.VISIBLE);
            		holder.titleView.setText(f.title);
                } else {
                	holder.titleView.setVisibility(View.GONE);
                }

                return v;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return v;
            }
        }
    }

    /**
     * Caches the child views of one row so getView looks them up only once per inflated view.
     */
    public class ViewHolder {
        public TextView authorView;
        public TextView timeView;
        public TextView titleView;
        public TextView contentView;
        public SimpleDraweeView avatarView;
    }
    
    /**
     * Builds the list once the view exists, then decides whether to load. With no task yet it
     * starts the first load. With a finished task it attaches the existing adapter and shows the
     * list or the empty view by its count. A task still running is left to fill the list itself.
     * Any setup failure is logged, not thrown.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final View rootView = getView();
        try {
            ////////////
            // Set GUI
            ////////////
            final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            // A host without a support action bar throws here, so the rest of setup is skipped and
            // the exception is logged.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
           
            moduleId = getArguments().getLong("ARG_MODULE_ID");
            moduleInfo = appContext.forumManager.getCatalog(moduleId);

            // Empty message
            emptyView = ((TextView) rootView.findViewById(R.id.empty));
            emptyView.setVisibility(View.GONE);
            if (appContext.themeManager.isDark())
            {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            }
            else
            {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            // List
            listView = ((ListView) rootView.findViewById(R.id.list));
            // Hidden until a load reports rows.
            listView.setVisibility(View.GONE);

            // Clickable header view as tall as the action bar, so the list starts below it.
            View view = new View(getActivity());
            view.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimensionUtils.dpToPx(appContext, 2.0F)));
            view.setMinimumHeight(getActionBarHeight());
            view.setClickable(true);
            listView.addHeaderView(view);

            // on item click
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    // arg2 is the list position, header included.
                    openConversation(arg2);
                }
            });

            // Load more conversations when scrolling
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (hasMore) {
                        if (visibleItemCount > 0 && totalItemCount > 0) {
                            // True when the last item, which is the loading footer while hasMore
                            // holds, is on screen. Example: first visible 10 and 12 visible out of
                            // 22 gives 10 + 12 = 22.
                            if (firstVisibleItem + visibleItemCount == totalItemCount) {
                                if (!loading) {
                                    // Starts a task only after the previous one has finished. With
                                    // no task at all nothing starts here, since the first load
                                    // comes from onActivityCreated.
                                    if (loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                                        loadTask = new LoadConversationsTask();
                                        loadTask.execute();
                                    }
                                }
                            }
                        }
                    }
                }
            });

            // The loading footer stays while more pages may exist. onPostExecute removes it once
            // hasMore is false. It holds no conversation, so it takes no taps.
            if (hasMore) {
                LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
                footerView = layoutInflater.inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                	if (conversationAdapter != null) {
	                    if (conversationAdapter.getCount() > 0) {
	                	   listView.setAdapter(conversationAdapter);
	                	   listView.setVisibility(View.VISIBLE);
	                	   emptyView.setVisibility(View.GONE);
	                    } else {
	                       listView.setAdapter(conversationAdapter);
	                       listView.setVisibility(View.GONE);
	                       emptyView.setVisibility(View.VISIBLE);
	                    }
	                } else {
	                   listView.setAdapter(conversationAdapter);
	                   listView.setVisibility(View.GONE);
	                   emptyView.setVisibility(View.VISIBLE);
	                }
	     	   
                }
            }
            else
            {
            	loadTask = new LoadConversationsTask();
            	loadTask.execute();
            }
            
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    
    /**
     * Clearing the rows and hiding both the list and the empty view leaves only the progress bar
     * on screen while the reload runs.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 8 is the one used to start ForumNewConversationActivity below.
        // RESULT_FIRST_USER reloads the list from page 0.
        if (requestCode == 8 && resultCode == Activity.RESULT_FIRST_USER) {
        	// refresh conversations
           if (conversationAdapter != null)
    	   {
    		   conversationAdapter.clear();
    		   conversationAdapter.notifyDataSetChanged();
               listView.setVisibility(View.GONE);
               emptyView.setVisibility(View.GONE);
    	   }
    	   // restartPaging adds a footer only if the last one was removed.
    	   restartPaging();
    	   // Must be -1 before execute so that the new task asks for page 0.
    	   page = -1;
           loadTask = new LoadConversationsTask();
           loadTask.execute();
        }
    }    
    
    /**
     * Takes the hosting activity as the selection listener; a host that does not implement it
     * fails at attach with a ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	listener = (ConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }
    
    /**
     * Registers for the options menu and caches the application context used by onActivityCreated,
     * the task and the adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
   	    super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        appContext = (ApplicationContext)getActivity().getApplicationContext();
    }
    
    /**
     * Inflates the refresh and new-conversation items and tints their icons white when the theme's
     * action bar colour parses to white, grey otherwise; a failure is logged.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

        try {
		    MenuItem refresh = menu.findItem(R.id.menu_refresh);
		    MenuItem newConversation = menu.findItem(R.id.menu_new_conversation);
		    if (ColorParser.parseColor(appContext.themeManager.getThemeSettings().ActionBarBgColor) == Color.WHITE) {
		        refresh.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refresh, R.color.white);
                newConversation.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, newConversation, R.color.white);
		    } else {
		    	refresh.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refresh, R.color.grey600);
                newConversation.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, newConversation, R.color.grey600);
		    }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.forum_conversation_box, null);
    }

    @Override
    public void onDestroy()
	{		
		super.onDestroy();
    }
        
    /**
     * New conversation opens sign-in when the module is not signed in. Otherwise it opens the
     * composer with request code 8, so that its result can trigger a reload in onActivityResult.
     * Both items then fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_refresh:
        	// Refresh is ignored while a load is running. Otherwise it resets the list and paging
        	// the same way as onActivityResult.
        	if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
        	   if (conversationAdapter != null)
        	   {
        		   conversationAdapter.clear();
        		   conversationAdapter.notifyDataSetChanged();
                   listView.setVisibility(View.GONE);
                   emptyView.setVisibility(View.GONE);
        	   }
        	   restartPaging();
        	   page = -1;
               loadTask = new LoadConversationsTask();
               loadTask.execute();
    	    }
            break;
        case R.id.menu_new_conversation:
        	if (!moduleInfo.isSignedIn()) {
     		   Intent intent = new Intent(appContext, ForumSignInActivity.class);
 	 		   intent.putExtra("ARG_MODULE_ID", moduleId);
 	 		   getActivity().startActivity(intent);
     		} else {
	 		   Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
	 		   intent.putExtra("ARG_MODULE_ID", moduleId);
	 		   getActivity().startActivityForResult(intent, 8);
     		}
        	break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Enables refresh each time the menu is prepared.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
	    MenuItem refresh = menu.findItem(R.id.menu_refresh);
    	refresh.setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shows this fragment's menu items again on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    
}
