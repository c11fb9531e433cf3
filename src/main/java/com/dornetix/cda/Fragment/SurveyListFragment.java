/*
 * Lists the user's surveys from the last year and opens one in a SurveyWebFragment on tap. Loading
 * starts on every resume, on a swipe refresh, and on every back stack change once a survey has
 * been opened. The reply arrives in onProgress, which clears the refresh spinner and builds a new
 * adapter. showSurveys and onStop publish the adapter's to-complete count into shared app state as
 * navigationMode.
 */
package com.dornetix.cda.Fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dornetix.cda.Activity.MainActivity;
import com.dornetix.cda.App;
import com.dornetix.cda.Models.Survey;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.adapters.SurveyListAdapter;
import com.dornetix.cda.callbacks.SyncCallback;
import com.dornetix.cda3.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SurveyListFragment extends BaseFragment implements SyncCallback {

    private final String tag = SurveyListFragment.class.getSimpleName();
    private RecyclerView rvSurveys;
    private SurveyListAdapter surveyRecyclerAdapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Set by onError and reset by onTaskStart; when it is true at onProgress, the response is
     * discarded and an error message is shown.
     */
    private boolean error = false;
    /**
     * Held in a field so that the same listener instance can be removed in openSurvey and
     * onDestroy.
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener = this::onBackStackChanged;

    public static SurveyListFragment newInstance() {
        SurveyListFragment fragment = new SurveyListFragment();
        return fragment;
    }

    @Override
    public void onTaskStart() {
        error = false;
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onProgress(String resp, String reqId) {
        // Posted for success and failure alike, as is the clearing of the swipe spinner started in
        // refreshSurveys.
        handler.post(getRefreshRunnable());
        if (this.refreshLayout.isRefreshing()) {
            this.refreshLayout.setRefreshing(false);
        }
        if (!error) {
            // A null response, or one that confirmAction rejects, leads to the same error message
            // as a transport error.
            if (resp != null && confirmAction(resp, reqId, error)) {
                List<Survey> surveys = Survey.fromJSON(resp);
                showSurveys(surveys);
            } else {
                handleErrorResponse(getString(R.string.error_message_survey_list));
            }
        } else {
            handleErrorResponse(getString(R.string.error_message_survey_list));
        }
    }

    @Override
    public void onStatus(int code, String message) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.app = App.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_recycler_view, container, false);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeContainerSurveyList);
        rvSurveys = (RecyclerView) v.findViewById(R.id.rvSurveyListToComplete);
        refreshLayout.setOnRefreshListener(() -> refreshSurveys());
        return v;
    }

    @Override
    public void onError(final Exception e) {
        error = true;
        // The message is read but not kept; only the flag matters to onProgress.
        e.getMessage();
    }

    private void refreshSurveys() {
        // Shows the spinner right away; onProgress turns it off when the reply arrives.
        refreshLayout.setRefreshing(true);
        loadSurveys();
    }

    private void loadSurveys() {
        try {
            handler.post(getProgressRunnable(getString(R.string.msg_processing_wait)));
            // Any exception thrown while posting the progress or sending the request is swallowed
            // here.
            RequestManager.getInstance().getSurveysLastYear(this, false);
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        // Each resume starts a fresh load, including a return from a survey.
        super.onResume();
        ((MainActivity) getActivity()).getActiveToolbarView();
        loadSurveys();
    }

    @Override
    public void onDestroy() {
        // Removes the listener that openSurvey may have registered; removing one that was never
        // added has no effect.
        getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        super.onDestroy();
    }

    @Override
    public void onStop() {
        if (surveyRecyclerAdapter != null) {
            // Saved before the fragment stops so that the navigation drawer shows the latest
            // to-complete count.
            app.state.navigationMode = surveyRecyclerAdapter.getToCompleteCount();
            ((MainActivity) getActivity()).updateNavigationDrawer();
        }
        super.onStop();
    }

    /**
     * Builds a placeholder row named Blank for an empty group, dated now and at step 1.
     */
    private Survey createSurvey(final int status) {
        Survey survey = new Survey();
        survey.SurveyName = "Blank";
        survey.Status = status;
        survey.Step = 1;
        survey.LastModify = new Date();
        return survey;
    }

    private void showSurveys(List<Survey> surveys) {
        if (rvSurveys != null) {
            List<Survey> surveysToComplete = new ArrayList<>();
            List<Survey> surveyCompleted = new ArrayList<>();
            for (Survey survey : surveys) {
                // Status 1 counts as to complete only at step 1; a status 1 survey at a later step
                // falls into neither group.
                if (survey.Status == 1 && survey.Step == 1) {                   //Status 1 -> To Complete, Status 2 -> Completed
                    surveysToComplete.add(survey);
                } else if (survey.Status == 2) {                                //Status 1 -> To Complete, Status 2 -> Completed
                    surveyCompleted.add(survey);
                }
            }
            // Placeholders are appended to the received list itself, which is the list the adapter
            // shows. For example, a reply with one survey at status 2 gets one Blank survey at
            // status 1 added, giving two rows.
            if(surveysToComplete.size() == 0) {
                surveys.add(createSurvey(1));
            }
            if(surveyCompleted.size() == 0) {
                surveys.add(createSurvey(2));
            }
            final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            rvSurveys.setLayoutManager(layoutManager);
            rvSurveys.setHasFixedSize(true);
            surveyRecyclerAdapter = new SurveyListAdapter(getActivity(), surveys);
            rvSurveys.setAdapter(surveyRecyclerAdapter);
            // Each new adapter gets its own subscription, so a tap on any row opens that survey.
            surveyRecyclerAdapter.getClickSubject().subscribe(this::openSurvey);
            app.state.navigationMode = surveyRecyclerAdapter.getToCompleteCount();
        }
    }

    private void openSurvey(final Survey survey) {
        SurveyWebFragment fragment = SurveyWebFragment.newInstance(survey);
        final FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
        t.setCustomAnimations(R.animator.slide_in_left, 0, 0, R.animator.slide_out_left);
        // The survey page is added over this list rather than replacing it, and this fragment's
        // tag names the back stack entry.
        t.add(com.pspdfkit.R.id.container, fragment);
        t.addToBackStack(tag);
        t.commit();
        // Added once: opening a survey again does not add a second reload.
        getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        getActivity().getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
    }

    /**
     * Runs on any back stack change, pushes and pops alike, and reloads the list each time.
     */
    private void onBackStackChanged() {
        Log.i(tag,"onBackStackChanged");
        loadSurveys();
    }
}
