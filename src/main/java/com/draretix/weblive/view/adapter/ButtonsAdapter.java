/*
 * Shows one image button for each RedirectUrl in a RecyclerView and, on a click, opens the first
 * reachable address of that item. The click handler stores the item in globalRedirectUrl, shows
 * the progress bar and starts a CheckWebsitesTask. The task copies that field when it is created,
 * tries the item's URLs in order off the UI thread, and returns the first one that answers. Back
 * on the UI thread, it picks a screen by web view type. The progress bar and the context saved in
 * onCreateViewHolder are shared by every task.
 */
package com.draretix.weblive.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.draretix.weblive.R;
import com.draretix.weblive.interfaces.WebService;
import com.draretix.weblive.model.RedirectUrl;
import com.draretix.weblive.view.AgentWebView;
import com.draretix.weblive.view.LiveWebView;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ButtonsAdapter extends RecyclerView.Adapter<ButtonsAdapter.ButtonsViewHolder> {

    public ArrayList<RedirectUrl> ulist;
    public ArrayList<RedirectUrl> filteredList;
    ProgressBar progressBar;
    private Context context;
    public boolean isActivity = false;
    RedirectUrl globalRedirectUrl;

    public ButtonsAdapter(ArrayList<RedirectUrl> list, ProgressBar progressBar1) {
        ulist = list;
        // Both fields hold the same list object, so a change made through one shows through the
        // other; binding and the count read filteredList.
        filteredList = list;
        progressBar = progressBar1;
    }

    public static class ButtonsViewHolder extends RecyclerView.ViewHolder {

        public ImageView mimage;


        public ButtonsViewHolder(View itemView) {
            super(itemView);
            mimage = itemView.findViewById(R.id.buttonWeb1);
        }
    }

    @Override
    public ButtonsAdapter.ButtonsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.button_layout_item, parent, false);
        // onPostExecute uses this context to start activities. A holder must be created before any
        // item can be bound and clicked, so the context is set before the first task runs.
        context = parent.getContext();

        return new ButtonsAdapter.ButtonsViewHolder(v);
    }


    @Override
    public void onBindViewHolder(final ButtonsAdapter.ButtonsViewHolder holder, int position) {

        final RedirectUrl current = filteredList.get(position);
        // Picasso loads the image asynchronously. A recycled holder gets a new load for its new
        // position.
        Picasso.get().load(current.getButtonBgimage()).into(holder.mimage);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The task takes the clicked item from this field when it is created.
                globalRedirectUrl = current;
                progressBar.setVisibility(View.VISIBLE);
                // Each click builds a new task, because an AsyncTask instance can be executed only
                // once.
                new CheckWebsitesTask().execute();
            }
        });
    }


    @Override
    public int getItemCount() {
        return filteredList.size();
    }

    public class CheckWebsitesTask extends AsyncTask<Void, Void, String> {
        // Kept per task, so a later click doesn't change the item of a check still running.
        private final RedirectUrl globalRedirectUrl = ButtonsAdapter.this.globalRedirectUrl;

        @Override
        protected String doInBackground(Void... voids) {
            String accessibleURL = null;
            try {
                if (globalRedirectUrl != null) {
                    for (String url : globalRedirectUrl.getWeburl()) {
                        // Type 2 skips the network check and takes the first URL as it is. For
                        // example, with URLs [a, b], type 2 gives a. With type 0, if a fails and b
                        // returns 2xx, the result is b.
                        if (globalRedirectUrl.getWebViewType()!= 2) {
                            if (isWebsiteAccessible(url)) {
                                accessibleURL = url;
                                break; // Exit the loop as soon as an accessible URL is found
                            }
                        }else{
                            accessibleURL = url;
                            break;
                        }
                    }
                } else {
                    // Website list is null, return null
                    progressBar.post(() -> progressBar.setVisibility(View.INVISIBLE));
                    Log.e("CheckWebsitesTask", "Failed to fetch website list");
                }
            } catch (Exception e) {
                // doInBackground runs off the UI thread, so the bar is hidden through post.
                // Exceptions not caught inside isWebsiteAccessible end up here, and the result
                // stays null.
                progressBar.post(() -> progressBar.setVisibility(View.INVISIBLE));
                Log.e("CheckWebsitesTask", "Error: " + e.getMessage());
            }
            return accessibleURL;
        }

        @Override
        protected void onPostExecute(String accessibleUrl) {
            // Null also results when the item has no URLs, because the loop never runs.
            if (accessibleUrl != null) {
                progressBar.setVisibility(View.INVISIBLE);
                // Type 0 opens LiveWebView and type 1 opens AgentWebView, each receiving the
                // address as the "url" extra. Every other value, including 2, hands the address to
                // any app that handles ACTION_VIEW.
                if(globalRedirectUrl.getWebViewType()==0){
                    Intent webViewIntent = new Intent(context, LiveWebView.class);
                    webViewIntent.putExtra("url", accessibleUrl);
                    context.startActivity(webViewIntent);
                    // Records that a screen was launched. Nothing in this adapter sets it back to
                    // false.
                    isActivity = true;
                }else if(globalRedirectUrl.getWebViewType()==1){
                    Intent webViewIntent = new Intent(context, AgentWebView.class);
                    webViewIntent.putExtra("url", accessibleUrl);
                    context.startActivity(webViewIntent);
                    isActivity = true;
                }else{
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(accessibleUrl));
                    context.startActivity(browserIntent);
                    isActivity = true;
                }
            } else {
                // No URL answered: the check ends, and another click starts a new one.
                progressBar.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Builds a separate Retrofit client for each URL, with that URL as its base. Retrofit
         * rejects a base URL that doesn't end in "/" by throwing IllegalArgumentException, so
         * such a URL counts as not accessible and the next one is tried.
         */
        private boolean isWebsiteAccessible(String url) {
            try {
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(url)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();

                WebService webService = retrofit.create(WebService.class);

                Call<Void> call = webService.getWebsite(url);
                Response<Void> response = call.execute();
                // Retrofit counts only HTTP status codes from 200 to 299 as successful. Any other
                // code returns false, and the loop moves on to the next URL.
                return response.isSuccessful();
            } catch (IOException | IllegalArgumentException e) {
                // A network failure and a malformed base URL both end here.
                Log.e("CheckWebsitesTask", "Website can't be loaded: " + e.getMessage());
                return false;
            }
        }
    }

}
