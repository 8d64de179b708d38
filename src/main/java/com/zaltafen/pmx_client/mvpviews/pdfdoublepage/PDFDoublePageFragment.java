/*
 * Fragment that shows two PDF pages side by side. The static factory stores the left and right
 * Page in the argument bundle, createPresenter reads them back to build a PDFDoublePagePresenter,
 * and getPDFPageAdapter turns two file paths into decrypted MuPDF documents wrapped in one
 * double-page adapter. If the arguments or either page are missing, an ErrorPagePresenter is used
 * instead.
 */
package com.zaltafen.pmx_client.mvpviews.pdfdoublepage;

import android.content.Context;
import android.os.Bundle;

import com.artifex.mupdfdemo.MuPDFCore;
import com.zaltafen.pmx_client.adapters.pdf.MuPDFBasePageAdapter;
import com.zaltafen.pmx_client.adapters.pdf.MuPDFDoublePageAdapter;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.mvpviews.basepage.BasePagePresenter;
import com.zaltafen.pmx_client.mvpviews.basepage.ErrorPagePresenter;
import com.zaltafen.pmx_client.mvpviews.basepdfpage.PDFBasePageFragment;
import com.zaltafen.pmx_client.utils.io.EncryptionHelper;

public class PDFDoublePageFragment extends PDFBasePageFragment implements PDFDoublePageView {

	/**
	 * These keys are shared by instantiateWithArgs and createPresenter; the two sides must use the
	 * same key for each page.
	 */
	private static final String BUNDLE_KEY_LEFT_PAGE = "bundle_key_left_page";
	private static final String BUNDLE_KEY_RIGHT_PAGE = "bundle_key_right_page";

	/**
	 * The pages go into the argument Bundle rather than a constructor so that a fragment recreated
	 * through the empty constructor can still find them.
	 */
	public static PDFDoublePageFragment instantiateWithArgs(Context context, Page leftPage, Page rightPage) {
		PDFDoublePageFragment fragment = (PDFDoublePageFragment) instantiate(context, PDFDoublePageFragment.class.getName());
		Bundle bundle = new Bundle();
		bundle.putParcelable(BUNDLE_KEY_LEFT_PAGE, leftPage);
		bundle.putParcelable(BUNDLE_KEY_RIGHT_PAGE, rightPage);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * A public no-argument constructor is required by instantiate and by framework recreation.
	 */
	public PDFDoublePageFragment() {

	}

	@Override
	public BasePagePresenter createPresenter() {
		Bundle args = getArguments();
		if (args != null) {
			Page leftPage = args.getParcelable(BUNDLE_KEY_LEFT_PAGE);
			Page rightPage = args.getParcelable(BUNDLE_KEY_RIGHT_PAGE);
			// Both pages must be present; a bundle with only one of them falls back to the error
			// presenter.
			if (leftPage != null && rightPage != null) {
				return new PDFDoublePagePresenter(leftPage, rightPage);
			}
		}
		return new ErrorPagePresenter();
	}

	@Override
	protected MuPDFBasePageAdapter getPDFPageAdapter(String[] resourcePaths) throws Exception {
		// Index 0 is the left page and index 1 the right. An array shorter than two throws
		// ArrayIndexOutOfBoundsException out of this method. Each file is passed through
		// EncryptionHelper.decryptFile before MuPDFCore opens it along with its path.
		MuPDFCore leftCore = new MuPDFCore(mContext, resourcePaths[0], EncryptionHelper.decryptFile(resourcePaths[0]));
		MuPDFCore rightCore = new MuPDFCore(mContext, resourcePaths[1], EncryptionHelper.decryptFile(resourcePaths[1]));
		return new MuPDFDoublePageAdapter(mContext, leftCore, rightCore);
	}
}
