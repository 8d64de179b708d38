/*
 * Fragment for a single PDF page. instantiateWithArgs stores the Page in the argument bundle, and
 * createPresenter reads it back into a PDFSinglePagePresenter, or falls back to ErrorPagePresenter
 * when the arguments or the page are missing. getPDFPageAdapter opens one decrypted file in MuPDF
 * and wraps it in a single-page adapter.
 */
package com.zaltafen.pmx_client.mvpviews.pdfsinglepage;

import android.content.Context;
import android.os.Bundle;

import com.artifex.mupdfdemo.MuPDFCore;
import com.zaltafen.pmx_client.adapters.pdf.MuPDFBasePageAdapter;
import com.zaltafen.pmx_client.adapters.pdf.MuPDFSinglePageAdapter;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.mvpviews.basepage.BasePagePresenter;
import com.zaltafen.pmx_client.mvpviews.basepage.ErrorPagePresenter;
import com.zaltafen.pmx_client.mvpviews.basepdfpage.PDFBasePageFragment;
import com.zaltafen.pmx_client.utils.io.EncryptionHelper;

public class PDFSinglePageFragment extends PDFBasePageFragment implements PDFSinglePageView {

	/**
	 * The same key is used to write the page in instantiateWithArgs and to read it in
	 * createPresenter.
	 */
	private static final String BUNDLE_KEY_PAGE = "bundle_key_page";

	public static PDFSinglePageFragment instantiateWithArgs(Context context, Page page) {
		PDFSinglePageFragment fragment = (PDFSinglePageFragment) instantiate(context, PDFSinglePageFragment.class.getName());
		Bundle bundle = new Bundle();
		bundle.putParcelable(BUNDLE_KEY_PAGE, page);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * A public no-argument constructor is required by instantiate and by framework recreation; the
	 * page arrives through the arguments instead.
	 */
	public PDFSinglePageFragment() {

	}

	@Override
	public BasePagePresenter createPresenter() {
		// Arguments are null when the fragment was created without the factory, which leads to the
		// error presenter.
		Bundle args = getArguments();
		if (args != null) {
			Page page = args.getParcelable(BUNDLE_KEY_PAGE);
			if (page != null) {
				return new PDFSinglePagePresenter(page);
			}
		}
		return new ErrorPagePresenter();
	}

	@Override
	protected MuPDFBasePageAdapter getPDFPageAdapter(String... resourcePaths) throws Exception {
		MuPDFCore core = new MuPDFCore(mContext, resourcePaths[0], EncryptionHelper.decryptFile(resourcePaths[0]));
		return new MuPDFSinglePageAdapter(mContext, core);
	}
}
