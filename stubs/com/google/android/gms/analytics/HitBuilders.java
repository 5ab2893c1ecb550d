package com.google.android.gms.analytics;

import android.net.Uri;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics (a Play services host API, not rebuilt): builds each hit's
 * parameter map under the measurement protocol's keys.
 */
public class HitBuilders {

	@SuppressWarnings("unchecked")
	protected static class HitBuilder<T extends HitBuilder> {
		private final Map<String, String> mMap = new HashMap<String, String>();
		private int mProducts;

		protected HitBuilder(String hitType) {
			mMap.put("&t", hitType);
		}

		public final T set(String name, String value) {
			mMap.put(name, value);
			return (T) this;
		}

		public T setCustomDimension(int index, String dimension) {
			return set("&cd" + index, dimension);
		}

		public T setCustomMetric(int index, float metric) {
			return set("&cm" + index, Float.toString(metric));
		}

		public T setNonInteraction(boolean nonInteraction) {
			return set("&ni", nonInteraction ? "1" : "0");
		}

		public T setCampaignParamsFromUrl(String utmParams) {
			Uri uri = Uri.parse(utmParams);
			String[][] keys = { { "utm_source", "&cs" }, { "utm_medium", "&cm" }, { "utm_campaign", "&cn" },
					{ "utm_term", "&ck" }, { "utm_content", "&cc" } };
			for (String[] key : keys) {
				String value = uri.getQueryParameter(key[0]);
				if (value != null) {
					set(key[1], value);
				}
			}
			return (T) this;
		}

		public T addProduct(Product product) {
			mProducts++;
			for (Map.Entry<String, String> e : product.fields().entrySet()) {
				set("&pr" + mProducts + e.getKey(), e.getValue());
			}
			return (T) this;
		}

		public T setProductAction(ProductAction action) {
			mMap.putAll(action.fields());
			return (T) this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(mMap);
		}
	}

	public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
		public ScreenViewBuilder() {
			super("screenview");
		}
	}

	public static class EventBuilder extends HitBuilder<EventBuilder> {
		public EventBuilder() {
			super("event");
		}

		public EventBuilder setCategory(String category) {
			return set("&ec", category);
		}

		public EventBuilder setAction(String action) {
			return set("&ea", action);
		}

		public EventBuilder setLabel(String label) {
			return set("&el", label);
		}

		public EventBuilder setValue(long value) {
			return set("&ev", Long.toString(value));
		}
	}

	public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder> {
		public ExceptionBuilder() {
			super("exception");
		}

		public ExceptionBuilder setDescription(String description) {
			return set("&exd", description);
		}

		public ExceptionBuilder setFatal(boolean fatal) {
			return set("&exf", fatal ? "1" : "0");
		}
	}

	public static class SocialBuilder extends HitBuilder<SocialBuilder> {
		public SocialBuilder() {
			super("social");
		}

		public SocialBuilder setNetwork(String network) {
			return set("&sn", network);
		}

		public SocialBuilder setAction(String action) {
			return set("&sa", action);
		}

		public SocialBuilder setTarget(String target) {
			return set("&st", target);
		}
	}

	public static class TimingBuilder extends HitBuilder<TimingBuilder> {
		public TimingBuilder() {
			super("timing");
		}

		public TimingBuilder setCategory(String category) {
			return set("&utc", category);
		}

		public TimingBuilder setValue(long value) {
			return set("&utt", Long.toString(value));
		}

		public TimingBuilder setVariable(String variable) {
			return set("&utv", variable);
		}

		public TimingBuilder setLabel(String label) {
			return set("&utl", label);
		}
	}
}
