/*
 * Shows mixed search results, such as meetings and attachments, in a RecyclerView grouped under
 * per-type headers. The constructor walks the incoming list once and marks the first item of each
 * run of equal recType with ShowHeader, a header title and countType, the run length.
 * onBindViewHolder reads those marks to show a header above that row. It fills type-specific
 * fields and tags the clickable container with a "MID:" or "ATID:" prefix plus recId for the
 * shared click listener. Runs are only consecutive items, so a type that appears in two separate
 * places gets two headers.
 */
package com.dornetix.cda.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.SearchResult;
import com.dornetix.cda.Utils.ViewUtils;
import com.dornetix.cda3.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.SearchResultViewHolder>
{
    private Context context;
    private View.OnClickListener clickListener;

    /**
     * Holds the same SearchResult objects that were passed in, with the header fields written onto
     * them, so the caller's objects are changed too.
     */
    private List<SearchResult> results;

    public SearchResultAdapter(Context context, View.OnClickListener clickListener, List<SearchResult> searchResults)
    {
        this.context = context;
        this.clickListener = clickListener;

        this.results = new ArrayList<>();

        // The sentinel recType of -1 differs from every real type, so the first result always
        // starts a group and no count is closed for it.
        SearchResult previousResult = new SearchResult();
        previousResult.recType = -1;
        int counter = 0;
        if(searchResults!=null)
        {
            for (int i = 0; i < searchResults.size(); i++)
            {
                SearchResult result = searchResults.get(i);

                // previousResult is the header item of the current run, not the item just before,
                // so this compares against the run's type.
                if (previousResult.recType != result.recType)
                {
                    result.ShowHeader = true;

                    // close the previous group with its item count
                    if(previousResult.recType >= 0)
                    {
                        previousResult.countType = counter;
                        counter = 0;
                    }
                    // Types outside 0 to 3 still get ShowHeader but no Header text.
                    switch (result.recType)
                    {
                        case 0:
                            result.Header = context.getString(R.string.label_MEETINGS);
                            break;
                        case 1:
                            result.Header = context.getString(R.string.label_MEETING_DOCUMENTS);
                            break;
                        case 2:
                            result.Header = context.getString(R.string.label_SEARCHHEADER_MINUTES);
                            break;
                        case 3:
                            result.Header = context.getString(R.string.label_DOCUMENTS);
                            break;
                    }

                    // From here on, counts for this run go onto this header item when the run
                    // ends.
                    previousResult = result;
                }

                // Counts the current item in its run. After a type change the counter was reset
                // first, so a new run starts at 1.
                counter++;
                results.add(result);
            }

            // Closes the last run. For example, types [0,0,1] give the first item countType 2 and
            // the third item countType 1. With an empty list only the sentinel is written.
            previousResult.countType = counter;
        }
    }

    @Override
    public void onBindViewHolder(SearchResultViewHolder holder, int position)
    {
        SearchResult result = results.get(position);

        // Rows are recycled, so visibility is reset before this result's own settings are applied.
        holder.container.setVisibility(View.VISIBLE);
        holder.headerView.setVisibility(View.GONE);

        holder.container.setOnClickListener(clickListener);

        // Built per bind using the app's current locale, so dates follow locale changes without
        // rebuilding the adapter.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm", LocaleManager.locale);

        switch (result.recType)
        {
            case 0://meeting
                // The click listener receives this tag on the container and can tell meetings
                // ("MID:") from attachments ("ATID:") by prefix.
                holder.container.setTag(String.format("MID:%s", result.recId));
                holder.typeIcon.setImageResource(R.mipmap.ic_date);
                holder.nameView.setText(result.meetingTitle);
                if(result.meetingStartDate != null)
                {
                    holder.dateView.setText(format.format(result.meetingStartDate));
                    holder.dateView.setVisibility(View.VISIBLE);
                }
                else
                    holder.dateView.setVisibility(View.GONE);
                if(result.locationName != null && !result.locationName.isEmpty())
                {
                    holder.authorView.setText(result.locationName);
                    holder.authorView.setVisibility(View.VISIBLE);
                } else
                    holder.authorView.setVisibility(View.GONE);
                holder.sizeView.setVisibility(View.GONE);
                break;

            case 1://meeting document
            case 2://minutes
            case 3://document
                // The three attachment-like types share one layout and one "ATID:" tag, and differ
                // only in the group header.
                holder.container.setTag(String.format("ATID:%s", result.recId));
                holder.typeIcon.setImageResource(R.mipmap.ic_document);
                holder.nameView.setText(String.format("%s.%s", result.fileName, result.extension));
                if(result.attachmentPublishDate!=null)
                {
                    holder.dateView.setText(String.format(context.getString(R.string.format_attachment_published_on), format.format(result.attachmentPublishDate)));
                    holder.dateView.setVisibility(View.VISIBLE);
                } else
                    holder.dateView.setVisibility(View.GONE);
                if(result.attachmentPublishByName != null && !result.attachmentPublishByName.isEmpty())
                {
                    holder.authorView.setText(String.format(context.getString(R.string.format_attachment_published_by), result.attachmentPublishByName));
                    holder.authorView.setVisibility(View.VISIBLE);
                } else
                    holder.authorView.setVisibility(View.GONE);
                if(result.fileSize > 0)
                {
                    // Sizes above 1048576 bytes show whole MB, and others show whole KB, both by
                    // integer division. For example, 3500000 bytes shows 3 MB, and 500000 bytes
                    // shows 488 KB.
                    if(result.fileSize > 1048576)
                    {
                        int fileSize = (int)(result.fileSize / 1048576);
                        holder.sizeView.setText(String.format(context.getString(R.string.format_attachment_size_mb), fileSize));
                    } else
                    {
                        int fileSize = (int)(result.fileSize / 1024);
                        holder.sizeView.setText(String.format(context.getString(R.string.format_attachment_size_kb), fileSize));
                    }
                    holder.sizeView.setVisibility(View.VISIBLE);
                } else
                    holder.sizeView.setVisibility(View.GONE);
                break;

            default:
                holder.container.setVisibility(View.GONE);
                holder.headerView.setVisibility(View.GONE);
                break;
        }

        holder.newsIcon.setVisibility(result.isNewFeed ? View.VISIBLE : View.GONE);
        ViewUtils.setTint(holder.newsIcon, ThemeStorage.getErrorColor());

        // Set to empty rather than left alone, so a recycled row never keeps a previous result's
        // description.
        if(result.description != null)
            holder.descriptionView.setText(result.description);
        else
            holder.descriptionView.setText("");

        if(result.companyName != null && !result.companyName.isEmpty())
        {
            holder.companyView.setText(result.companyName);
            holder.companyView.setVisibility(View.VISIBLE);
            holder.companyBackground.setBackgroundColor(ThemeStorage.getAccentColor());
        }
        else
            holder.companyView.setVisibility(View.GONE);

        if(result.navPath != null && !result.navPath.isEmpty())
        {
            holder.pathView.setText(result.navPath);
            holder.pathView.setVisibility(View.VISIBLE);
        } else
            holder.pathView.setVisibility(View.GONE);

        // Only the first item of each run shows the header bar, with the group title and the item
        // count computed in the constructor.
        if(result.ShowHeader)
        {
            holder.headerView.setVisibility(View.VISIBLE);
            holder.headerTextView.setText(result.Header);
            holder.countView.setText(String.valueOf(result.countType));
            holder.countView.setTextColor(ThemeStorage.getAccentColor());
            holder.headerView.setBackgroundColor(ThemeStorage.getAccentColor());
        } else
            holder.headerView.setVisibility(View.GONE);

        // The last row has no separator below it.
        holder.separatorView.setVisibility(position + 1 == results.size() ? View.GONE : View.VISIBLE);
    }

    @Override
    public SearchResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Inflated without attaching to the parent, since RecyclerView adds the view itself.
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.adapter_search_results, parent, false);

        return new SearchResultViewHolder(view);
    }

    @Override
    public int getItemCount() {
        if(results!=null)
            return results.size();
        return 0;
    }

    /**
     * Looks up every row view once per holder, so binding doesn't repeat findViewById.
     */
    class SearchResultViewHolder extends RecyclerView.ViewHolder
    {
        private View container;
        private View headerView;
        private ImageView typeIcon;
        private ImageView newsIcon;
        private TextView nameView;
        private TextView companyView;
        private TextView pathView;
        private TextView dateView;
        private TextView authorView;
        private TextView sizeView;
        private TextView descriptionView;
        private View companyBackground;
        private TextView headerTextView;
        private TextView countView;
        private View separatorView;

        SearchResultViewHolder(View view)
        {
            super(view);

            container = view.findViewById(R.id.llContainerSearchResultAdapter);
            headerView = view.findViewById(R.id.llGroupHeaderSearchResultAdapter);
            typeIcon = (ImageView)view.findViewById(R.id.ivImageTypeSearchResultAdapter);
            newsIcon = (ImageView)view.findViewById(R.id.ivSearchResultNewsAdapter);
            nameView = (TextView)view.findViewById(R.id.tvNameSearchResultAdapter);
            companyView = (TextView)view.findViewById(R.id.tvCompanySearchResultAdapter);
            pathView = (TextView)view.findViewById(R.id.tvPathInfoSearchResultAdapter);
            dateView = (TextView)view.findViewById(R.id.tvDateInfoSearchResultAdapter);
            authorView = (TextView)view.findViewById(R.id.tvAuthorInfoSearchResultAdapter);
            sizeView = (TextView)view.findViewById(R.id.tvSizeInfoSearchResultAdapter);
            descriptionView = (TextView)view.findViewById(R.id.tvDescriptionSearchResultAdapter);
            companyBackground = view.findViewById(R.id.llCompanyBackground);
            headerTextView = (TextView)view.findViewById(R.id.tvGroupHeaderSearchResultAdapter);
            countView = (TextView)view.findViewById(R.id.tvCountHeaderSearchResultAdapter);
            separatorView = view.findViewById(R.id.vSeparatorAdvancedSearch);
        }
    }
}
