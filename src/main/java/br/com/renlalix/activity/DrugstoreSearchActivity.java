/*
 * Lists drugstores for the drug term passed in the intent, loading results from the server page by
 * page. search() asks for the next page when nothing is loading, and onScroll() does the same as
 * the list nears its end. Each reply in success() either creates the adapter or appends to it,
 * then advances the page count and records the total.
 */
package br.com.renlalix.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import br.com.renlalix.R;
import br.com.renlalix.adapter.DrugstoreAdapter;
import br.com.renlalix.api.ApiClient;
import br.com.renlalix.model.ModelsApi;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DrugstoreSearchActivity extends LoadingActivity
    implements Callback<ModelsApi.SearchDrugstore>, AbsListView.OnScrollListener {
  ListView listView;
  View emptyView;
  DrugstoreAdapter adapter;
  /**
   * page counts the pages already received, and requests ask for page + 1, so the first request is
   * page 1. total is the result count the server reports. isLoading keeps a second request from
   * starting before the reply.
   */
  int page = 0;
  int total = 0;
  boolean isLoading = false;

  protected String getTerm() {
    return getIntent().getExtras()
        .getString("search_drug_term");
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_drugstore_search);
    setTitle(R.string.drugstore_search_title);
    trackScreen(R.string.drugstore_search_title);

    listView = (ListView) findViewById(R.id.drug_search_results);
    emptyView = findViewById(R.id.drug_search_empty_results);
    listView.setOnScrollListener(this);

    listView.addFooterView(View.inflate(this, R.layout.activity_drugstore_search_footer, null));

    search();
  }

  public void search() {
    if (!isLoading) {
      isLoading = true;
      show(loadingView);
      ApiClient.getInstance().searchDrugstores(getTerm(), page + 1, this);
    }
  }

  @Override public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    // Near the end of the list and more results remain: show the loading row, ask the next page
    if ((firstVisibleItem + 1 + visibleItemCount) > totalItemCount && !isLoading) {
      if (adapter != null && adapter.getCount() < total) {
        isLoading = true;
        adapter.setShowLoading(true);
        ApiClient.getInstance().searchDrugstores(getTerm(), page + 1, this);
      }
    }
  }

  @Override public void onScrollStateChanged(AbsListView absListView, int scrollState) {

  }

  @Override public void failure(RetrofitError error) {
    isLoading = false;
    if (!ApiClient.isAuthenticateError(error)) {
      showError(error);
      ApiClient.log("Não buscou remédios", error);
    }
  }

  @Override public void success(ModelsApi.SearchDrugstore result, Response response) {
    // A missing item list is treated as empty, so the adapter and the empty check still work.
    if (result.items == null) {
      result.items = new ArrayList<>(0);
    }

    show(contentView);

    if (adapter == null) {
      adapter = new DrugstoreAdapter(result.items);
      listView.setAdapter(adapter);
    } else {
      adapter.addAll(result.items);
      adapter.setShowLoading(false);
    }

    total = result.total;
    isLoading = false;
    page++;

    if (adapter.isEmpty()) {
      emptyView.setVisibility(View.VISIBLE);
      listView.setVisibility(View.GONE);
    } else {
      emptyView.setVisibility(View.GONE);
      listView.setVisibility(View.VISIBLE);
    }
  }

  @Override public void errorAction() {
    // Retries the same page, because page only advances after a success.
    search();
  }

  public void goToMultifarmas(View v) {
    // Opens an external drugstore site in the browser.
    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://multifarmas.com.br"));
    startActivity(browserIntent);
  }
}
