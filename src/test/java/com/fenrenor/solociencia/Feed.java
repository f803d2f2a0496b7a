package com.fenrenor.solociencia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import newssite.NewsSite;

import org.robolectric.Robolectric;

/**
 * A feed that a test writes, served by the news site stand-in that the app reaches through the
 * proxy settings. Item i links to /news/i and shows /img/i.png, but for the last item, which has
 * no picture.
 */
class Feed {
	static final String PUB_DATE = "Mon, 01 Dec 2026 10:00:00 +0000";
	static final String DATE = "Mon, 01 Dec 2026 10:00";

	final File folder;
	NewsSite site;

	Feed(File folder) {
		this.folder = folder;
	}

	Feed write(String... titles) throws Exception {
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\"?><rss><channel>");
		for (int i = 1; i <= titles.length; i++) {
			String img = i < titles.length
					? "&lt;img src=\"http://www.news-site.example/img/" + i + ".png\"&gt;" : "";
			rss.append("<item><title>").append(titles[i - 1]).append("</title>")
					.append("<link>http://www.news-site.example/news/").append(i).append("</link>")
					.append("<pubDate>").append(PUB_DATE).append("</pubDate>")
					.append("<description>&lt;p&gt;Body ").append(i).append("&lt;/p&gt;")
					.append(img).append("</description></item>");
			File png = new File(folder, "img/" + i + ".png");
			png.getParentFile().mkdirs();
			Files.copy(new File("src/main/res/drawable/contact.png").toPath(), png.toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}
		File index = new File(folder, "feed/index.xml");
		index.getParentFile().mkdirs();
		Files.write(index.toPath(), rss.append("</channel></rss>").toString().getBytes("UTF-8"));
		return this;
	}

	/** Starts the site on a free port and points the app's proxy settings at it. */
	Feed start() throws Exception {
		site = new NewsSite(folder, 0);
		proxy(site.getPort());
		return this;
	}

	void stop() {
		if (site != null) {
			site.stop();
			site = null;
		}
	}

	static void proxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** Starts the list screen and waits until it shows the feed. */
	static ScreenBlogList showList() throws InterruptedException {
		ScreenBlogList list = Robolectric.buildActivity(ScreenBlogList.class).setup().get();
		TextView title = (TextView) list.findViewById(R.id.art_title);
		waitFor(() -> title.getText().length() > 0);
		return list;
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Builds the screen's options menu as the window does. */
	static Menu optionsMenu(Activity activity) {
		Menu menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	static void select(Activity activity, MenuItem item) {
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
	}

	/** Runs the main looper until the background work the app started has shown its result. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}
}
