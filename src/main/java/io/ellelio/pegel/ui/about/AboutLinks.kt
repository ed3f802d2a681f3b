package io.ellelio.pegel.ui.about

import java.net.URLEncoder

/**
 * Static data backing the About screen. Centralized here instead of
 * hard-coded across composable bodies so a contact-URL change is a
 * one-file edit.
 */
object AboutLinks {

    // ── Branding ─────────────────────────────────────────────────────────
    const val AUTHOR = "Jane Example"
    const val WEBSITE_URL = "https://maker.example"
    /**
     * Display text for WEBSITE_URL: the same address without the scheme.
     */
    const val WEBSITE_LABEL = "maker.example"

    // ── Product page ─────────────────────────────────────────────────────
    const val PRODUCT_URL = "https://pegel.maker.example"
    /**
     * Display text for PRODUCT_URL: the same address without the scheme.
     */
    const val PRODUCT_LABEL = "pegel.maker.example"

    // ── Source code ─────────────────────────────────────────────────────
    const val REPO_URL = "https://github.com/example-dev/pegel"
    /**
     * Points at the main branch, so it shows the latest file rather than the one matching the
     * installed build.
     */
    const val CHANGELOG_URL = "https://github.com/example-dev/pegel/blob/main/CHANGELOG.md"
    const val LICENSE_URL = "https://github.com/example-dev/pegel/blob/main/LICENSE"
    /**
     * Shown as the label for LICENSE_URL; keep it in step with that file.
     */
    const val LICENSE_NAME = "MIT License"

    // ── Donation (PayPal) ────────────────────────────────────────────────
    const val DONATE_EMAIL = "donate@maker.example"

    // ── Acknowledgements ────────────────────────────────────────────────
    const val AUTOEQ_LABEL = "AutoEq"
    const val AUTOEQ_URL = "https://github.com/jaakkopasanen/AutoEq"

    /**
     * Build the PayPal donate URL for a given product / item name. The
     * donation form is keyed to [email]; the [itemName] query parameter is
     * just a label that shows up on the donor's PayPal receipt.
     */
    fun donateUrl(itemName: String = "Pegel", email: String = DONATE_EMAIL): String =
        "https://www.paypal.com/donate/?business=$email" +
            "&currency_code=EUR&item_name=" +
            URLEncoder.encode(itemName, "UTF-8")
                .replace("+", "%20")
}
