package com.zalnovio.app.pages.generic;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.data.FeedDataImpl;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData;
import com.zalnovio.app.views.TwoWayGridView.TwoWayAdapterView;
import com.zalnovio.app.views.TwoWayGridView.TwoWayGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * Shows the controller's active feed in an adapter view (a ListView or a TwoWayGridView) that the
 * layout's stub R.id.adapter_stub is inflated into; the stub layout holds it as R.id.adapter_view.
 * Rows are inflated per row type (LTR or RTL layout), set up once by processNewRowType and bound by
 * bindRow; binding the last row loads the feed's next items. Adds a refresh action to the page
 * environment, shows the no-items view when a loaded feed is empty, and holds the feed
 * translation helpers shared by the feed fragments.
 */
public abstract class BaseAdapterFragment<T> extends ConduitFragment {

	/**
	 * The setTag key the row view holders are kept under.
	 */
	protected static final int VIEW_HOLDER_TAG = R.id.view_holder;

	private static final int REFRESH_ACTION_ID = 1;
	private static final int REFRESH_ACTION_PRIORITY = 3;
	private static final String REFRESH_TITLE_KEY = "HtmlTextRefreshButtonText";
	private static final String REFRESHING_KEY = "HtmlTextRefreshingStr";
	private static final int LOAD_INITIAL = 0;
	private static final int LOAD_NEXT = 1;
	private static final int LOAD_REFRESH = 2;

	protected IFragmentListController mController;
	/**
	 * Set from IAppData before getLayoutRes is asked.
	 */
	protected boolean mIsRTL;
	/**
	 * The navigation of the feed shown now.
	 */
	protected FeedNavigationController mFeedNavigation;

	private View mAdapterView;
	private View mNoItemsView;
	/**
	 * True removes the environment's actions on each resume before the refresh action is added
	 * again.
	 */
	private boolean mClearActionsOnResume = true;
	private Map<Integer, Pair<Integer, Integer>> mRowLayouts;
	private List<Integer> mRowTypes;

	public BaseAdapterFragment(IFragmentListController controller) {
		mController = controller;
	}

	/**
	 * The fragment layout; it holds the ViewStub R.id.adapter_stub.
	 */
	protected int getLayoutRes() {
		return R.layout.page_list_view;
	}

	/**
	 * The layout inflated into the stub; it holds the adapter view R.id.adapter_view.
	 */
	protected int getStubId() {
		return R.layout.feed_display_list;
	}

	/**
	 * Row type -> (LTR layout, RTL layout); the keys cover every type getRowType returns.
	 */
	public abstract Map<Integer, Pair<Integer, Integer>> getRowViewTypesMap();

	/**
	 * Called once for every new row view, before it is first bound.
	 */
	public abstract void processNewRowType(View rowView, int rowType);

	public abstract void bindRow(View rowView, int rowType, T item, int position, ViewGroup parent);

	public int getRowType(T item, int position) {
		return 0;
	}

	public boolean isRowEnabled(int position) {
		return true;
	}

	/**
	 * Whether the no-items view is shown for an empty feed.
	 */
	public boolean shouldHaveEmptyViews() {
		return true;
	}

	/**
	 * The view shown when the loaded feed has no items; null shows nothing.
	 */
	public View getNoItemsView(LayoutInflater inflater, ViewGroup parent) {
		return null;
	}

	/**
	 * Whether the refresh strip is shown over the header during every load, not only on refresh.
	 */
	protected boolean shouldHaveOverlay() {
		return false;
	}

	/**
	 * Lays the view out for the configuration; called on configuration changes.
	 */
	public void setConfiguration(Configuration configuration) {
	}

	/**
	 * Binds the list header again; called after the shown feed changed or loaded.
	 */
	protected void refreshHeader() {
	}

	/**
	 * Called when the refresh action is pressed, before the feed is loaded again.
	 */
	protected void onRefreshButtonPressed() {
	}

	protected void setClearActionsOnResume(boolean clearActionsOnResume) {
		mClearActionsOnResume = clearActionsOnResume;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Read first, because getLayoutRes and the row inflation choose their layouts by it.
		mIsRTL = Injector.getInstance().inject(IAppData.class).isRtl();
		View root = inflater.inflate(getLayoutRes(), container, false);
		ViewStub stub = (ViewStub) root.findViewById(R.id.adapter_stub);
		// The layout must be set before inflate, and R.id.adapter_view exists only after the stub
		// is inflated.
		stub.setLayoutResource(getStubId());
		stub.inflate();
		mAdapterView = root.findViewById(R.id.adapter_view);
		// Any adapter view that is not an AdapterView is cast to TwoWayAdapterView; any other type
		// throws ClassCastException.
		if (mAdapterView instanceof AdapterView) {
			((AdapterView<?>) mAdapterView).setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					onItemClicked(mFeedNavigation.mFeedIndex, parent, view, position, id);
				}
			});
		} else {
			((TwoWayAdapterView<?>) mAdapterView).setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
					onItemClicked(mFeedNavigation.mFeedIndex, parent, view, position, id);
				}
			});
		}
		// The no-items view is a sibling of the adapter view. It stays hidden until a loaded feed
		// turns out empty.
		ViewGroup parent = (ViewGroup) mAdapterView.getParent();
		mNoItemsView = shouldHaveEmptyViews() ? getNoItemsView(inflater, parent) : null;
		if (mNoItemsView != null) {
			mNoItemsView.setVisibility(View.GONE);
			parent.addView(mNoItemsView);
		}
		// Runs after mNoItemsView is set, so onItemsChanged can show or hide it.
		displayFeed(mController.getActiveFeedIndex());
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		IPageEnvironment pageEnvironment = getPageEnvironment();
		if (mClearActionsOnResume) {
			// Emptied first so that every resume does not add the refresh action again.
			pageEnvironment.emptyActions();
		}
		buildActions(pageEnvironment);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setConfiguration(newConfig);
	}

	/**
	 * Adds the refresh action.
	 */
	protected void buildActions(IPageEnvironment pageEnvironment) {
		pageEnvironment.addAction(new IPageEnvironment.Action.Builder()
				.setActionResponder(new IPageEnvironment.Action.ActionResponder() {
					@Override
					public void onActionPressed(IPageEnvironment.Action action) {
						onRefreshButtonPressed();
						refreshData();
					}
				})
				.setActionTitle(REFRESH_TITLE_KEY, getFeedOverrideTranslation())
				.setActionIcon(R.drawable.ic_action_refresh)
				.setActionId(REFRESH_ACTION_ID)
				.setActionPriority(REFRESH_ACTION_PRIORITY).build());
	}

	/**
	 * Loads the shown feed again from its first items.
	 */
	protected void refreshData() {
		mFeedNavigation.load(LOAD_REFRESH);
	}

	/**
	 * Shows the feed navigation in the adapter view, loading its items the first time.
	 */
	@SuppressWarnings("unchecked")
	private void displayFeed(int feedIndex) {
		// After the first call the same navigation comes back and feedIndex is ignored.
		mFeedNavigation = getFeedNavigation(feedIndex);
		BaseAdapter adapter = mFeedNavigation.getAdapterController().getAdapter();
		if (mAdapterView instanceof AdapterView) {
			((AdapterView<ListAdapter>) mAdapterView).setAdapter(adapter);
		} else {
			((TwoWayGridView) mAdapterView).setAdapter(adapter);
		}
		// A navigation kept across a recreated view shows its held items again without reloading.
		if (mFeedNavigation.mLoaded) {
			mFeedNavigation.onItemsChanged();
		} else {
			mFeedNavigation.load(LOAD_INITIAL);
		}
	}

	/**
	 * The navigation of the fragment's feed (a fragment shows one feed), made on first use and
	 * kept while the fragment lives.
	 */
	public FeedNavigationController getFeedNavigation(int feedIndex) {
		if (mFeedNavigation == null) {
			mFeedNavigation = new FeedNavigationController(feedIndex);
		}
		return mFeedNavigation;
	}

	/**
	 * A row of a ListView or other AdapterView was clicked: tells the controller the item index
	 * (header rows not counted).
	 */
	public void onItemClicked(int feedIndex, AdapterView<?> adapterView, View view, int position, long itemId) {
		if (adapterView instanceof ListView) {
			// Header rows come first in a ListView. With one header, row position 3 is item 2, and
			// the header itself gives -1 and is ignored.
			position -= ((ListView) adapterView).getHeaderViewsCount();
		}
		if (position >= 0) {
			mController.onItemClicked(getActivity(), position, false);
		}
	}

	public void onItemClicked(int feedIndex, TwoWayAdapterView<?> adapterView, View view, int position, long itemId) {
		mController.onItemClicked(getActivity(), position, false);
	}

	/**
	 * The active feed's translation overrides, or null.
	 */
	protected JSONObject getFeedOverrideTranslation() {
		IPageFeedData feed = mController.getActiveFeed();
		return feed == null ? null : feed.getCustomTranslation();
	}

	/**
	 * The translation of the key with the feed's overrides and the given {param} values; null when
	 * there is no translation for the key.
	 */
	protected String getFeedTranslatedString(String key, HashMap<String, String> params) {
		String value = LocalizationManager.getInstance().getTranslatedString(key, getFeedOverrideTranslation(), params);
		// A result equal to the key is taken as no translation.
		return key.equals(value) ? null : value;
	}

	/**
	 * Shows the view with the value (as text on a TextView), or hides it (GONE) for a blank value.
	 * @return the view when the value was set, otherwise null
	 */
	protected static View setValueIfNotEmpty(View view, String value) {
		if (view != null) {
			if (!Utils.Strings.isBlankString(value)) {
				view.setVisibility(View.VISIBLE);
				if (view instanceof TextView) {
					((TextView) view).setText(value);
				}
				return view;
			}
			view.setVisibility(View.GONE);
		}
		return null;
	}

	/**
	 * An empty-page view: the translated text of the key under the drawable.
	 */
	protected View createEmptyView(LayoutInflater inflater, ViewGroup parent, String translationKey, int drawableRes) {
		View view = inflater.inflate(R.layout.page_empty_view, parent, false);
		((ImageView) view.findViewById(R.id.image)).setImageResource(drawableRes);
		setValueIfNotEmpty(view.findViewById(R.id.text), getFeedTranslatedString(translationKey, null));
		return view;
	}

	private IPageEnvironment getPageEnvironment() {
		return Injector.getInstance().inject(IPageEnvironment.class);
	}

	/**
	 * The loading and paging of the active feed shown under one feed index, with the adapter of its
	 * items.
	 */
	public class FeedNavigationController {

		private final int mFeedIndex;
		private final AdapterController mAdapterController = new AdapterController();
		private boolean mLoading;
		private boolean mLoaded;
		/**
		 * Set when a next-items request brought nothing; a refresh clears it.
		 */
		private boolean mEnd;

		protected FeedNavigationController(int feedIndex) {
			mFeedIndex = feedIndex;
		}

		public AdapterController getAdapterController() {
			return mAdapterController;
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		private void load(final int mode) {
			IPageFeedData feed = mController.getActiveFeed();
			// Only one request runs at a time. A load asked for meanwhile is dropped, not queued,
			// and nothing loads without an active feed.
			if (feed == null || mLoading) {
				return;
			}
			mLoading = true;
			// Without the overlay, only a refresh shows the strip. Every result hides it.
			if (mode == LOAD_REFRESH || shouldHaveOverlay()) {
				getPageEnvironment().showRefreshState(getFeedTranslatedString(REFRESHING_KEY, null));
			}
			IPageFeedData.IPageFeedCallback callback = new IPageFeedData.IPageFeedCallback() {
				@Override
				public void getFeedItemsResult(Object feedHeader, List items, boolean isOnline) {
					onItemsResult(mode, items);
				}
			};
			if (mode == LOAD_NEXT) {
				feed.getFeedNextItems(callback);
			} else if (mode == LOAD_REFRESH) {
				feed.refreshFeedItems(callback);
			} else {
				feed.getFeedInitialItems(callback);
			}
		}

		private void onItemsResult(int mode, List<T> items) {
			// Cleared on every result, even an empty one. Otherwise the guard in load would block
			// all later loads.
			mLoading = false;
			mLoaded = true;
			getPageEnvironment().showRefreshState(null);
			List<T> held = mAdapterController.mItems;
			// A next-page result appends, and an empty or null result ends paging. An initial or
			// refresh result replaces the items and clears the end. A null result there keeps the
			// old items.
			if (mode == LOAD_NEXT) {
				if (items == null || items.isEmpty()) {
					mEnd = true;
				} else {
					held.addAll(items);
				}
			} else if (items != null) {
				held.clear();
				held.addAll(items);
				mEnd = false;
			}
			// The adapter is notified before onItemsChanged rebinds the header and toggles the
			// no-items view.
			mAdapterController.getAdapter().notifyDataSetChanged();
			onItemsChanged();
		}

		private void onItemsChanged() {
			if (mNoItemsView != null) {
				mNoItemsView.setVisibility(mAdapterController.mItems.isEmpty() ? View.VISIBLE : View.GONE);
			}
			refreshHeader();
		}

		private boolean hasMoreItems() {
			IPageFeedData feed = mController.getActiveFeed();
			// Only a FeedDataImpl can tell that it has no more items. Other feeds are paged until
			// a next page comes back empty.
			return !mEnd && !mLoading && feed != null && (!(feed instanceof FeedDataImpl) || ((FeedDataImpl<?, ?>) feed).hasMoreItems());
		}
	}

	/**
	 * The adapter of one feed's items: rows by type, the last bound row asks for more items.
	 */
	public class AdapterController {

		private final List<T> mItems = new ArrayList<T>();

		private final BaseAdapter mAdapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return mItems.size();
			}

			@Override
			public T getItem(int position) {
				return mItems.get(position);
			}

			@Override
			public long getItemId(int position) {
				// Ids are positions, so they shift when items are added before a row.
				return position;
			}

			@Override
			public int getViewTypeCount() {
				return getRowLayouts().size();
			}

			@Override
			public int getItemViewType(int position) {
				getRowLayouts();
				// The view type is the row type's index in the sorted types. For example, keys {5,
				// 2} give mRowTypes [2, 5], so row type 5 is view type 1. A type missing from the
				// map gives -1.
				return mRowTypes.indexOf(getRowType(getItem(position), position));
			}

			@Override
			public boolean areAllItemsEnabled() {
				// False makes a ListView ask isEnabled for each row.
				return false;
			}

			@Override
			public boolean isEnabled(int position) {
				return isRowEnabled(position);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				T item = getItem(position);
				int rowType = getRowType(item, position);
				View row = convertView;
				// Only a new row is set up and coloured. A recycled convertView has the same view
				// type, so its setup is kept.
				if (row == null) {
					Pair<Integer, Integer> layouts = getRowLayouts().get(rowType);
					row = LayoutInflater.from(parent.getContext()).inflate(mIsRTL ? layouts.second : layouts.first, parent, false);
					processNewRowType(row, rowType);
					LayoutApplier.getInstance().applyColors(row);
				}
				bindRow(row, rowType, item, position, parent);
				// Binding the last row asks for the next page. hasMoreItems is false while a load
				// runs, so binding that row again does not start a second request.
				if (position == getCount() - 1 && mFeedNavigation.hasMoreItems()) {
					mFeedNavigation.load(LOAD_NEXT);
				}
				return row;
			}
		};

		public BaseAdapter getAdapter() {
			return mAdapter;
		}
	}

	/**
	 * The row layouts, asked once; mRowTypes holds their sorted types (the adapter's view types).
	 */
	private Map<Integer, Pair<Integer, Integer>> getRowLayouts() {
		// The map is asked for only once. The TreeSet sorts its keys and keeps each once.
		if (mRowLayouts == null) {
			mRowLayouts = getRowViewTypesMap();
			mRowTypes = new ArrayList<Integer>(new TreeSet<Integer>(mRowLayouts.keySet()));
		}
		return mRowLayouts;
	}
}
