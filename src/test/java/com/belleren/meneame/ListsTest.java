package com.belleren.meneame;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.belleren.meneame.data.MeneameRssItem;
import com.belleren.meneame.expandablelist.ActionSlideExpandableListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {
	static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			titles.add(((MeneameRssItem) list.getItemAtPosition(i)).getTitle());
		return titles;
	}

	@Test
	public void tabsListPublishedAndQueuedNewsFromTheirFeeds() {
		List<ActionSlideExpandableListView> lists = Host.launchMain(Robolectric.buildActivity(MainActivity.class));
		assertEquals(Arrays.asList("Un cometa será visible a simple vista esta semana",
				"El Congreso aprueba los presupuestos", "Un ayuntamiento migra al software libre"), titles(lists.get(0)));
		assertEquals(Arrays.asList("La final se jugará en Sevilla", "Descubren una nueva especie de rana"),
				titles(lists.get(1)));
	}
}
