// Bridge: the app's name for androidx.fragment.app.Fragment (renamed accessors and callbacks).
// Each renamed callback is a bridge pair: the real callback calls the letter method, whose body
// calls super.<real>, so a subclass may override either name (and call super.<either>).
package support.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;

public class d_2 extends Fragment {

    // Accessors (plain delegators).

    public FragmentActivity q() {
        return getActivity();
    }

    public Bundle v() {
        return getArguments();
    }

    public FragmentManager w() {
        return getChildFragmentManager();
    }

    public Context x() {
        return getContext();
    }

    public FragmentManager D() {
        return getFragmentManager();
    }

    public LoaderManager F() {
        return getLoaderManager();
    }

    public Resources K() {
        return getResources();
    }

    public String P(int resId) {
        return getString(resId);
    }

    public View U() {
        return getView();
    }

    public boolean Y() {
        return isAdded();
    }

    public Context k1() {
        return requireContext();
    }

    public void p1(Bundle args) {
        setArguments(args);
    }

    public void q1(boolean hasMenu) {
        setHasOptionsMenu(hasMenu);
    }

    public void z1(Fragment fragment, int requestCode) {
        setTargetFragment(fragment, requestCode);
    }

    public void B1(Intent intent) {
        startActivity(intent);
    }

    // Callbacks (bridge pairs).

    @Override
    public void onAttach(Activity activity) {
        j0(activity);
    }

    public void j0(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onAttach(Context context) {
        k0(context);
    }

    public void k0(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        n0(savedInstanceState);
    }

    public void n0(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        q0(menu, inflater);
    }

    public void q0(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return r0(inflater, container, savedInstanceState);
    }

    public View r0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        s0();
    }

    public void s0() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        v0();
    }

    public void v0() {
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return B0(item);
    }

    public boolean B0(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        D0();
    }

    public void D0() {
        super.onPause();
    }

    @Override
    public void onResume() {
        H0();
    }

    public void H0() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        I0(outState);
    }

    public void I0(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        L0(view, savedInstanceState);
    }

    public void L0(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
