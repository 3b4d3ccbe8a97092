/*
 * Fragment that adds only a log line to view initialisation and supplies its own layout resource.
 */
package com.bravevo.withme.module.teach

import com.bravevo.withme.R
import com.bravevo.withme.base.BaseFragment
import com.bravevo.withme.util.Logger

class TeachFragment : BaseFragment() {

    override fun initViews() {
        super.initViews()
        Logger.d("init view")

    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_teach
    }

}
