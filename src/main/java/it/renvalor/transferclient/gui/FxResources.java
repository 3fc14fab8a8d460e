/*
 * Holds classpath paths to the FXML layouts and images the GUI loads through Class.getResource.
 * The leading slash makes each path absolute from the classpath root instead of relative to the
 * loading class's package.
 */
package it.renvalor.transferclient.gui;

public class FxResources
{

    public static final String FILE_PROGRESS = "/resources/layout/fileprogress.fxml";

    public static final String COPYRIGHT = "/resources/layout/copyright.fxml";

    public static final String UPDATE = "/resources/layout/update.fxml";

    /**
     * Window icon, set on the primary stage in MainFrame.start.
     */
    public static final String LOGO = "/resources/images/icon.png";

    /**
     * Layout of the first scene shown by MainFrame.
     */
    public static final String CHOOSE_ACTION = "/resources/layout/choose_action.fxml";

    public static final String ARCHIVE_SERVER_SETTINGS = "/resources/layout/settings_archive_server.fxml";

    public static final String UPLOAD = "/resources/layout/upload.fxml";

    public static final String SETTINGS_ARCHIVE_ACCOUNT = "/resources/layout/settings_archive_account.fxml";

    public static final String SETTINGS_MAIL_ACCOUNT = "/resources/layout/settings_mail_account.fxml";

    public static final String REPORTS_VIEW = "/resources/layout/reports.fxml";

    public static final String SELECT_ACCOUNT_TO_SYNC = "/resources/layout/select_account_to_sync.fxml";

    /**
     * Row layout for ProfileActionTableCell; its controller is set in code before loading, so the
     * FXML must not declare one itself.
     */
    public static final String ACCOUNT_CONTROLS = "/resources/layout/account_controls.fxml";

    public static final String ARCHIVES = "/resources/layout/archive_server_list.fxml";

    public static final String LOG_DETAIL = "/resources/layout/log_detail.fxml";

    public static final String LOG_LIST = "/resources/layout/log_list.fxml";

    /**
     * Row layout for LogTableCell, loaded with a LogControlsController set in code.
     */
    public static final String LOG_CONTROLS = "/resources/layout/log_controls.fxml";

    public static final String SCHEDULE_SETTINGS = "/resources/layout/schedule_settings.fxml";

    public static final String UPDATE_ERROR = "/resources/images/update-error.png";

    public static final String UPDATE_AVAILABLE = "/resources/images/update.png";

    public static final String SETTINGS_DIGITAL_HUB_ACCOUNT = "/resources/layout/settings_digital_hub_account.fxml";

    public static final String SHOW_IMPORT_RESULTS = "/resources/layout/import_result_list.fxml";

    public static final String SHOW_IMPORT_RESULT_CONTENT = "/resources/layout/import_result_content.fxml";

    public static final String DH_SCHEDULE_SETTINGS = "/resources/layout/schedule_dh_settings.fxml";

}
