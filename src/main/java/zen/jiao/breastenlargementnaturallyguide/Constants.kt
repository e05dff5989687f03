/*
 * Holds process-wide mutable values: the device's geolocation and the URLs of the geolocation
 * service and the payment mailer. The geolocation stays empty or zero until a successful lookup
 * sets it, and the tests' local server rewrites both URLs.
 */
package zen.jiao.breastenlargementnaturallyguide

object Constants {
    // Geolocation of the device, filled by MainActivity.getGeoLocation()
    var CITY = ""
    var CONTINENT = ""
    var COUNTRY = ""
    var CURRENCY = ""
    var IP = ""
    var ISP = ""
    var LATITUDE = 0.0
    var LONGITUDE = 0.0
    var REGION = ""
    var TIMEZONE = ""
    var ZIP = ""

    // Outside services
    var GEOLOCATION_URL = "http://ip-api.com/json/?fields=status,message,continent,country,countryCode," +
            "region,regionName,city,zip,lat,lon,timezone,currency,isp,org,as,query"
    var PAYMENT_MAILER_URL = "https://publisher.example/breast-enlargement-naturally-guide/mailers/new-payment.php"
}
