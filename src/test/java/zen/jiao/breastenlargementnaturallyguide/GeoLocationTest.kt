/*
 * Checks two cases. A successful geolocation answer fills all eleven Constants fields. A failed
 * answer, even one carrying a city, leaves the earlier values untouched.
 */
package zen.jiao.breastenlargementnaturallyguide

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GeoLocationTest {
    /**
     * The order matches the filled list below; lat and lon arrive as Doubles, which equal the
     * Double literals there.
     */
    private fun constants() = listOf(
        Constants.CITY, Constants.CONTINENT, Constants.COUNTRY, Constants.CURRENCY, Constants.IP, Constants.ISP,
        Constants.LATITUDE, Constants.LONGITUDE, Constants.REGION, Constants.TIMEZONE, Constants.ZIP,
    )

    @Test
    fun successFillsConstantsAndFailureLeavesThem() {
        LocalServer.geolocation = """{"status":"success","continent":"Asia","country":"India","countryCode":"IN",
            "region":"MH","regionName":"Maharashtra","city":"Pune","zip":"411001","lat":18.52,"lon":73.85,
            "timezone":"Asia/Kolkata","currency":"INR","isp":"Example ISP","query":"203.0.113.7"}"""
        launchMainActivity("geo-success")
        waitFor { Constants.CITY == "Pune" }
        val filled = listOf("Pune", "Asia", "India", "INR", "203.0.113.7", "Example ISP", 18.52, 73.85, "Maharashtra", "Asia/Kolkata", "411001")
        assertEquals(filled, constants())

        LocalServer.geolocation = """{"status":"fail","message":"reserved range","city":"Elsewhere","query":"127.0.0.1"}"""
        launchMainActivity("geo-fail")
        // A failure changes nothing to wait for. So the test waits for the request to reach the
        // server, then idles 500 ms for the answer to be handled.
        waitFor { LocalServer.received.isNotEmpty() }
        idleFor(500)
        assertEquals(filled, constants())
    }
}
