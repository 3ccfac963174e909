/*
 * Builds one page of a product tour from a zero-based page index. newInstance stores the index in
 * the arguments, onAttach copies it into pageIndex, and onCreateView uses it to choose a layout,
 * headline, subhead and image. The page count depends on AppPreferences.isDigaStatus: 7 pages when
 * it is true and 6 when it is false. The last index (6 or 5) gets a separate final-page layout.
 * With the flag off, page-four content is skipped, so content indices 3 and 4 shift by one between
 * the two modes.
 */
package com.prirorio.esysta.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prirorio.esysta.R;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import app.log.AppPreferences;

public class ProductTourPageFragment extends Fragment {

	/**
	 * Zero-based page to render. It is filled in onAttach from the "page" argument and stays 0 on
	 * a fresh instance created without arguments.
	 */
	private int pageIndex;

	/**
	 * Puts the index in the arguments Bundle rather than a field, because the framework keeps
	 * arguments when it recreates the fragment and a field set here would be lost.
	 */
	public static ProductTourPageFragment newInstance(int page) {

		ProductTourPageFragment fragment = new ProductTourPageFragment();
		Bundle args = new Bundle();
		// This key must match the one read back in onAttach.
		args.putInt("page", page);
		fragment.setArguments(args);

		return fragment;

	}

	int getPageIndex() {
		return pageIndex;
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		// onAttach runs before onCreateView, so pageIndex is set by the time the view is built.
		// With no arguments the old value stays.
		Bundle args = getArguments();
		if (args != null) {
			pageIndex = args.getInt("page");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		int layoutId;
		View rootView;
		int imageResId = 0;
		int headlineId = 0;
		int subheadId = 0;

		// The flag is read on every view creation, so the page count and the content mapping
		// follow its current value.
		boolean isDiga = AppPreferences.isDigaStatus(getContext());

		// With the flag on, pages_count is 7, so indices 0 to 5 show content and index 6 shows the
		// final page. With it off, indices 0 to 4 show content and index 5 is the final page.
		int pages_count = (isDiga) ? 7 : 6;

		if (pageIndex < pages_count - 1) {
			layoutId = R.layout.fragment_product_tour_page;
			rootView = inflater.inflate(layoutId, container, false);

			TextView headline = (TextView) rootView.findViewById(R.id.headline);
			TextView subhead = (TextView) rootView.findViewById(R.id.subhead);
			ImageView image = (ImageView) rootView.findViewById(R.id.image);
			ScrollView text = (ScrollView) rootView.findViewById(R.id.product_tour_text_scrollview);
			LinearLayout imageContainer = (LinearLayout) rootView.findViewById(R.id.product_tour_image_layout);
			Picasso.Priority priority = Picasso.Priority.LOW;

			// Flag on: indices 3, 4 and 5 show page-four, page-five and page-six content. Flag
			// off: 3 shows page five and 4 shows page six. Case 5 is reached only with the flag
			// on, because without it index 5 takes the final-page branch.
			switch (pageIndex) {
				case 0:
					imageResId = R.drawable.product_tour_page_one;
					headlineId = R.string.headline_page_one;
					subheadId = R.string.subhead_page_one;
					break;
				case 1:
					imageResId = R.drawable.product_tour_page_two;
					headlineId = R.string.headline_page_two;
					subheadId = R.string.subhead_page_two;
					break;
				case 2:
					imageResId = R.drawable.product_tour_page_three;
					headlineId = R.string.headline_page_three;
					subheadId = R.string.subhead_page_three;
					break;
				case 3:
					if (isDiga) {
						imageResId = R.drawable.product_tour_page_four;
						headlineId = R.string.headline_page_four;
						subheadId = R.string.subhead_page_four;
						// Only the flag-on page four reshapes the layout, and only in portrait.
						// Both children get height 0 with weights 2 and 3, so the text takes 2/5
						// of the shared height and the image 3/5.
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
							LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT, 0);
							textViewLayoutParams.weight = 2.0f;
							text.setLayoutParams(textViewLayoutParams);
							LinearLayout.LayoutParams imageviewLayoutParams = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT, 0);
							imageviewLayoutParams.weight = 3.0f;
							imageContainer.setLayoutParams(imageviewLayoutParams);
						}
						break;
					} else {
						imageResId = R.drawable.product_tour_page_five;
						headlineId = R.string.headline_page_five;
						subheadId = R.string.subhead_page_five;
						break;
					}
				case 4:
					if (isDiga) {
						imageResId = R.drawable.product_tour_page_five;
						headlineId = R.string.headline_page_five;
						subheadId = R.string.subhead_page_five;
					} else {
						imageResId = R.drawable.product_tour_page_six;
						headlineId = R.string.headline_page_six;
						subheadId = R.string.subhead_page_six;
					}
					break;
				case 5:
					imageResId = R.drawable.product_tour_page_six;
					headlineId = R.string.headline_page_six;
					subheadId = R.string.subhead_page_six;
					break;
				// An index outside 0 to 5, such as a negative one, leaves all three ids at 0.
				default:
					break;
			}

			// A zero id means no string was chosen, so the headline and subhead keep the text from
			// the layout.
			if (headlineId!=0) {
				headline.setText(headlineId);
			}
			if (subheadId!=0) {
				subhead.setText(subheadId);
			}

			// Picasso loads the drawable at low priority and skips its memory cache. fit() waits
			// until the ImageView is measured and scales the image to its size, and centerInside
			// keeps the whole image visible.
			Picasso.with(getContext())
					.load(imageResId)
					.memoryPolicy(MemoryPolicy.NO_CACHE)
					.priority(priority)
					.centerInside()
					.fit()
					.into(image);

		} else {
			// The final page gets its own layout and no content from code.
			layoutId = R.layout.fragment_product_tour_last_page;
			rootView = inflater.inflate(layoutId, container, false);

		}

		return rootView;
	}
}
