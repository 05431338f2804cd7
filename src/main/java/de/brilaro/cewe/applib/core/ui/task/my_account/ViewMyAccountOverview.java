/*
 * Builds a vertical account overview with up to three parts stacked in order. When addLastFilial
 * is true, a greeting header comes first; it starts with a fixed title and is rewritten once the
 * billing address request finishes. A list of detail pages follows, and it takes all remaining
 * height. Its page list is fetched through mViewThreads.switchThreadIgnoreInterrupt, and the
 * adapter is attached through mViewThreads.main. When addLastFilial is true, a separate last-store
 * request may also add a footer to that list. The header text and the footer arrive from
 * asynchronous callbacks, so both can change after the view is already on screen.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.ViewPriceListEntry;
import de.brilaro.cewe.applib.core.utils.ViewThreads;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.PostFutureCallback;

import java.util.List;

/**
 * The main overview view for the account package, it contains a list pick list which can be used
 * to click for detailed view (change name etc.).
 */
public class ViewMyAccountOverview extends LinearLayout {

    /**
     * This helper is bound to this view and is used for the page lookup and for posting the
     * adapter and footer changes.
     */
    ViewThreads mViewThreads;

    /**
     * Create the view.
     *
     * @param context
     * @param conn        used to load some data fro the overview (principal-Name)
     * @param onItemClick called if one item in the list is clicked
     * @param addLastFilial if you want to add the last:visited filial. It requires some additional webservice calls.
     */
    public ViewMyAccountOverview(final Context context, final XTCIService conn,
                                 AdapterView.OnItemClickListener onItemClick, boolean addLastFilial) {
        super(context);
        mViewThreads = new ViewThreads(this);

        setWillNotDraw(false);
        setOrientation(LinearLayout.VERTICAL);


        if (addLastFilial) {
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            // The header text starts as the nav_account string until the billing address request
            // replaces it.
            final TextView mInfoText = new TextView(context);
            mInfoText.setText(R.string.nav_account);
            if (UIProperties.IsScreenTablet()) {
                mInfoText.setTextAppearance(context, R.style.TextAppearance_Medium);
            } else {
                mInfoText.setTextAppearance(context, R.style.TextAppearance_SmallerMedium);
            }
            linearLayout.addView(mInfoText);

            // The padding is twice the shared margin on every side, and the same value is used for
            // list entries and the footer.
            int padding = 2 * UIProperties.GetMargin();
            linearLayout.setPadding(padding, padding, padding, padding);

            // On success the name is first and last name joined by one space, so "A" and "B"
            // become "A B" inside the greeting string. On failure an empty name is formatted in
            // instead.
            conn.getBillingAddressAsync()
                    .addCallback(new PostFutureCallback<Address>() {
                        @Override
                        protected void onCompleted(Address address) {
                            // The address is passed on for user tracking before the greeting text
                            // is set.
                            ViewMyAccountChangeBilling.trackUserProperties(context, address);
                            String name = address.getFirstname() + " " + address.getLastname();
                            String string = context.getString(R.string.my_account_overview_greeting_text, name);
                            mInfoText.setText(string);

                        }

                        @Override
                        protected void onFailed(Throwable throwable) {
                            String string = context.getString(R.string.my_account_overview_greeting_text, "");
                            mInfoText.setText(string);
                        }
                    });

            // The header is added before the list, so it sits above it.
            addView(linearLayout);
        }

        final ListView listView = new ListView(getContext());
        listView.setOnItemClickListener(onItemClick);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // A height of 0 with weight 1 makes the list fill whatever height the header leaves.
        LinearLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        layoutParams.weight = 1.0f;
        addView(listView, layoutParams);

        mViewThreads.switchThreadIgnoreInterrupt(() -> {
            final List<ViewMyAccount.DetailPage> list = ViewMyAccount.DetailPage.getValidValues(context);

            final BaseAdapter baseAdapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    // The count and the items come from the page list captured once when the
                    // adapter was built.
                    return list.size();
                }

                @Override
                public String getItem(int i) {
                    return context.getString(list.get(i).stringRes);
                }

                @Override
                public long getItemId(int i) {
                    // The item id is the page's enum ordinal, so the click listener receives the
                    // ordinal as its id argument.
                    return list.get(i).ordinal();
                }

                @Override
                public View getView(int i, View view, ViewGroup viewGroup) {
                    // A new entry view is built on every call and the recycled view argument is
                    // ignored.
                    final ViewPriceListEntry entry = new ViewPriceListEntry(context);
                    int padding = 2 * UIProperties.GetMargin();
                    entry.setPadding(padding, padding, padding, padding);
                    entry.setTitle(getItem(i));
                    return entry;
                }
            };
            // The adapter is attached through mViewThreads.main so the ListView is changed from
            // the UI thread.
            mViewThreads.main(() -> listView.setAdapter(baseAdapter));
        });

        if (addLastFilial) {
            // This request runs independently of the billing address request, so header and footer
            // can complete in either order.
            conn.getLastStoreAsync()
                    .addCallback(new FutureCallback<StoreLocation>() {
                        @Override
                        public void onSuccess(StoreLocation storeLocation) {
                            // A null store means no footer is added.
                            if (storeLocation == null) {
                                return;
                            }
                            mViewThreads.main(() -> {
                                LinearLayout lastFilialLayout = new ViewLastFilial(context, storeLocation);
                                int innerPadding = 2 * UIProperties.GetMargin();
                                lastFilialLayout.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);
                                listView.addFooterView(lastFilialLayout);
                            });
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            // A failure is only printed, and the list stays without a footer.
                            throwable.printStackTrace();
                        }
                    });
        }
    }
}
