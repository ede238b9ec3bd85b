/*
 * Gson fills these nested classes from the reply by field name. result holds the status code and
 * text, and its set holds the rating count and the list of single ratings, each with username,
 * score and comment. There are getters only, so nothing changes after parsing.
 */
package com.norletix.api.response;

import java.util.List;

/**
 * Gson model of the /markets/get-rating reply.
 */
public class RateMercatoResponse {

	private Result result;

	public Result getResult() {
		return result;
	}

	public static class Result {
		/**
		 * Field names must match the JSON keys, since Gson binds by name; a renamed field stays
		 * null.
		 */
		private Integer statusCode;
		private String status;
		private RateInner set;

		public Integer getStatusCode() {
			return statusCode;
		}

		public String getStatus() {
			return status;
		}

		public RateInner getSet() {
			return set;
		}
	}

	public static class RateInner {
		private Integer rateCount;
		private List<Rate> rate;

		public Integer getRateCount() {
			return rateCount;
		}

		public List<Rate> getRate() {
			return rate;
		}

		public static class Rate {
			private String username;
			private Double rating;
			private String comment;

			public String getUsername() {
				return username;
			}

			public Double getRating() {
				return rating;
			}

			public String getComment() {
				return comment;
			}
		}
	}
}
