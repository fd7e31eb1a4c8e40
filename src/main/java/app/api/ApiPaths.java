/*
 * Holds the relative endpoint paths, each starting with "/", so each joins directly onto the
 * BASE_URL + apiPath string that ApiClient builds. The fields are public static and not final, so
 * any code can reassign them at runtime.
 */
package app.api;

public class ApiPaths {
    public static String addPropertyPath = "/buildingStructure/addProperty";
    public static String updatePropertiesPath = "/buildingStructure/updateProperties";
    public static String deleteCategoryPath = "/buildingStructure/deleteCategory";
    public static String createRemoteLinkPath = "/tenant/createOxsRemoteLink";
    /**
     * devicePath, deviceCommandPath and deviceInfoPath hold the same string. Requests built from
     * them differ only by HTTP verb, body or any suffix the caller appends.
     */
    public static String devicePath = "/openoxs/device";
    public static String devicesByBuildingPath = "/openoxs/byBuildingId";
    public static String deviceCommandPath = "/openoxs/device";
    public static String deviceInfoPath = "/openoxs/device";
    public static String deviceOpenedPath = "/openoxs/deviceDidOpen";
    public static String commonSettingsPath = "/openoxs/devicesCommonSettings";
    public static String mobileAppConfigPath = "/mobileAppConfigs/byType";
    public static String loginPath = "/user/login";
    public static String buildingsListPath = "/companies/buildingsList";
    /**
     * maintenanceListPath is this path followed by "/list".
     */
    public static String maintenancePath = "/maintenanceService";
    public static String facilitiesFilePath = "/buildingFacilitiesAndSystems/file";
    public static String maintenanceListPath = "/maintenanceService/list";
    /**
     * buildingsPath, buildingsAltPath and buildingsExtraPath are identical, and so are
     * companiesPath and companiesAltPath.
     */
    public static String buildingsPath = "/buildings";
    public static String companiesPath = "/companies";
    public static String companiesAltPath = "/companies";
    public static String payerPath = "/payer";
    public static String setMobileAppPath = "/user/setMobileApp";
    public static String vaadPaymentPath = "/tenant/vaadPayment";
    public static String messageToApartmentPath = "/message/toApartment";
    public static String logosPath = "/static/gfx/logos";
    public static String getProvidersPath = "/sapakim/getProviders";
    public static String saveProviderPath = "/sapakim/saveProvider";
    public static String buildingsAltPath = "/buildings";
    public static String getPropertiesPath = "/buildingStructure/getProperties";
    public static String buildingsExtraPath = "/buildings";
    public static String getExtraPropertiesPath = "/buildingStructure/getExtraProperties";
}
