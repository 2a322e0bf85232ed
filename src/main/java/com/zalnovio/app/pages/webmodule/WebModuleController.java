/*
 * Shows a menu page as a list of links taken from the page's first feed. The controller reads feed
 * 0 into a list, and MenuFragment shows each link's title and optional icon. A tap hands that link
 * back to openLink. A link with a page id is matched case-insensitively against the app's page
 * ids, and the matching page is opened through the activity. A link without a page id but with a
 * URL opens in a viewer through an ACTION_VIEW intent.
 */
package com.zalnovio.app.pages.webmodule;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.webmodule.data.WebModulePageDataImpl;
import com.zalnovio.app.pages.webmodule.data.WebModulePageDataImpl.MenuFeed;
import com.zalnovio.app.pages.webmodule.data.WebModulePageDataImpl.MenuLink;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller of a menu page whose first feed is "menulink": lists the links of that feed. A link
 * to a page shows that page; a link to an address opens it in the browser.
 */
public class WebModuleController extends BasePageController {

    public WebModuleController(IPageData pageData, Context context) {
        super(pageData, context);
    }

    @Override
    public Fragment getPageFragment() {
        // Each call builds a new fragment holding this controller.
        return new MenuFragment(this);
    }

    /**
     * The links of the menu's first feed.
     */
    List<MenuLink> getLinks() {
        List<MenuLink> links = new ArrayList<MenuLink>();
        // The page data must be a WebModulePageDataImpl for this cast; only feed 0 is read, and
        // its type isn't checked here.
        MenuFeed feed = ((WebModulePageDataImpl) getIPageData()).getFeed(0);
        // With no feed 0 the list is empty.
        for (int i = 0; feed != null && i < feed.getFeedItemsCount(); i++) {
            links.add(feed.getFeedItem(i));
        }
        return links;
    }

    /**
     * Opens a link: its page when it names one of the app's pages, else its URL.
     */
    void openLink(FragmentActivity activity, MenuLink link) {
        // A page id wins over a URL. When a page id is set but matches no page, nothing opens and
        // the URL isn't tried.
        if (!Utils.Strings.isBlankString(link.getPageId())) {
            List<IPageData> pages = Injector.getInstance().inject(IAppData.class).getPages();
            for (int i = 0; i < pages.size(); i++) {
                // The activity must be a ConduitFragAct; the first page whose id matches is opened
                // by its position in the app's page list.
                if (link.getPageId().equalsIgnoreCase(pages.get(i).getId())) {
                    ((ConduitFragAct) activity).onPageClicked(i);
                    return;
                }
            }
        } else if (!Utils.Strings.isBlankString(link.getUrl())) {
            // Uri.parse takes the link's URL as given.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.getUrl())));
        }
    }

    /**
     * The list of the menu's links.
     */
    public static class MenuFragment extends ConduitFragment {

        /**
         * Supplies the links and handles taps on them.
         */
        private WebModuleController mController;

        MenuFragment(WebModuleController controller) {
            mController = controller;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Chooses the left-to-right or right-to-left row layout.
            final boolean isRtl = Injector.getInstance().inject(IAppData.class).isRtl();
            final List<MenuLink> links = mController.getLinks();
            ListView list = (ListView) inflater.inflate(R.layout.list_layout, container, false);
            // Resource id 0 is never used, because getView builds every row itself.
            list.setAdapter(new ArrayAdapter<MenuLink>(getActivity(), 0, links) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        convertView = LayoutInflater.from(getContext()).inflate(
                                isRtl ? R.layout.list_item_view_rtl : R.layout.list_item_view_ltr, parent, false);
                        // Colors are applied only to newly inflated rows.
                        LayoutApplier.getInstance().applyColors(convertView);
                    }
                    MenuLink link = getItem(position);
                    AQuery aq = new AQuery(convertView);
                    aq.id(R.id.list_item_text).text(link.getTitle());
                    // A blank icon hides the image view; otherwise it is made visible again,
                    // because a recycled row may have hidden it.
                    if (Utils.Strings.isBlankString(link.getIcon())) {
                        aq.id(R.id.list_item_img).gone();
                    } else {
                        aq.id(R.id.list_item_img).visible().image(link.getIcon());
                    }
                    return convertView;
                }
            });
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The same list backs the adapter, so the position picks the tapped link.
                    mController.openLink(getActivity(), links.get(position));
                }
            });
            LayoutApplier.getInstance().applyColors(list);
            return list;
        }
    }
}
