/*
 * Maps a known API base URL to the matching web or console base URL, and returns any other URL
 * unchanged.
 */
package velsarex.digital.signage.utils;

public class ConnectionUrl {

    public String onGetHtmlUrl(String apiUrl) {
        String htmlUrl;

        // Matching is exact, so a trailing slash or different case falls to the default. A null
        // apiUrl throws NullPointerException, because Java's switch on a String does that.
        switch (apiUrl) {
            case "https://api-test.example":
                htmlUrl = "https://web-test.example";
                break;

            case "https://api-dev.example":
                htmlUrl = "https://web-dev.example";
                break;

            case "https://api-stage.example":
                htmlUrl = "https://web-stage.example";
                break;

            case "https://api-prod.example":
                htmlUrl = "https://console-prod.example";
                break;

            default:
                htmlUrl = apiUrl;
                break;
        }

        return htmlUrl;
    }

}
