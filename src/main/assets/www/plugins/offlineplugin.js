// cordova.offline: the OfflineDownload plugin's actions, called through cordova.exec.
(function () {
    function action(name) {
        return function (options, success, error) {
            cordova.exec(success, error, 'OfflineDownload', name, options === undefined ? [] : [options]);
        };
    }
    cordova.offline = {
        setOptions: action('setOptions'),
        checkForUpdates: action('checkForUpdates'),
        fetchResources: action('fetchResources'),
        download: action('download'),
        listResources: action('listResources'),
        retrieveContent: action('retrieveContent'),
        clear: action('clear')
    };
}());
