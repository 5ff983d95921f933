/*
 * Checks that the in-app web screens load the expected addresses. A banner slide opens
 * H5WebActivity, a product's more-details link opens WebActivity, and a news card opens its page
 * ready to share. A link whose scheme nothing handles is consumed by the page's WebViewClient
 * without starting anything or changing the loaded page. loaded reads the last URL a screen's
 * webview was asked to load.
 */
package com.talbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.daimajia.slider.library.SliderLayout;
import com.talbevik.activity.GoodsDetailActivity;
import com.talbevik.activity.H5WebActivity;
import com.talbevik.activity.MainActivity;
import com.talbevik.activity.MessageMainActivity;
import com.talbevik.activity.WebActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** In-app web pages and the news cards. */
public class ShopWebTest extends AppTest {

    static String loaded(android.app.Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void aBannersPageAndAProductsDescriptionOpenInApp() throws Exception {
        MainActivity main = Browse.loginHome();
        SliderLayout slider = main.findViewById(R.id.slider);
        idleUntil(() -> Browse.hasSlides(slider));
        // The slider is moved to its first slide without animation, so the click hits a known
        // banner.
        slider.setCurrentPosition(0, false);
        slider.getCurrentSlider().getView().performClick();
        H5WebActivity h5 = Browse.open(H5WebActivity.class, Browse.next(main));
        assertEquals("http://preview.example/page/137.html", loaded(h5));

        GoodsDetailActivity d = Browse.open(GoodsDetailActivity.class, new Intent().putExtra("id", "101"));
        // The stock label appears once the product has loaded, and only then is the more link
        // pressed.
        idleUntil(() -> screenText(d).contains("库存："));
        d.findViewById(R.id.ll_getmore).performClick();
        WebActivity web = Browse.open(WebActivity.class, Browse.next(d));
        // The product page address must carry both the product id and the store id.
        assertEquals("http://preview.example/product.html?id=101&storeid=1", loaded(web));
    }

    @Test
    public void newsCardsOpenTheirPageReadyToShare() throws Exception {
        Browse.loginHome();
        MessageMainActivity news = Browse.open(MessageMainActivity.class, new Intent());
        // Each card shows its title and date on consecutive lines, and the first item must come
        // above the second.
        idleUntil(() -> screenText(news).contains("夏季新品上市\n2024-06-01\n"));
        assertTrue(screenText(news).contains("农历"));
        assertTrue(screenText(news).indexOf("夏季新品上市") < screenText(news).indexOf("微店开业大吉"));
        Browse.tap(news.getWindow().getDecorView(), "夏季新品上市");
        WebActivity page = Browse.open(WebActivity.class, Browse.next(news));
        assertEquals("http://preview.example/news.html?id=2", loaded(page));
        page.findViewById(R.id.img_share).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aPageLinkToAnAppNothingHandlesIsIgnored() throws Exception {
        Browse.guestHome();
        H5WebActivity h5 = Browse.open(H5WebActivity.class, new Intent().putExtra("url", "http://preview.example/page/137.html"));
        WebView web = h5.findViewById(R.id.webview);
        // Returning true means the WebView does not load the link itself; with no app to take it,
        // nothing starts and the screen stays on its page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ynmcc://app/open"));
        assertNull(Browse.next(h5));
        assertFalse(h5.isFinishing());
        assertEquals("http://preview.example/page/137.html", loaded(h5));
    }
}
