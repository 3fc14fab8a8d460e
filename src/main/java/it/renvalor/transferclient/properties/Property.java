package it.renvalor.transferclient.properties;

public enum Property {
	DIRECTORY_LIST("directories"),
	LOCAL_DIRECTORY("local_directory"),
	MINIMUM_DISK_SPACE_REQUIRED("min_disk_space_bytes"),
	BLOCK_COUNT("block_count"),
	SSH_USER("ssh_user"),
	SSH_HOST("ssh_host"),
	SSH_PORT("ssh_port"),
	/**
	 * Only four constants pass true here: SSH_PASSWORD, PROXY_PASSWORD, SIGN_PASSWORD and
	 * MAIL_PASSWORD; every other password-like key, such as WS_PASSWORD, stays unflagged.
	 */
	SSH_PASSWORD("ssh_password", true),
	SSH_KNOWN_HOST_FILE("ssh_known_hosts_file"),
	SSH_TIMEOUT("ssh_timeout"),
	SCHEDULE_TIME("schedule_time"),
	
	AES_KEY("aes_key"),
	APP_NAME("Digital Hub Tools"),
	SSH_CLIENT_CONFIG("ssh_config_additional"),
	SSH_IDENTITY_FILE("identity_file"),
	SSH_PROXY_TYPE("proxy_class"),
	PROXY_HOST("proxy_host"),
	PROXY_PORT("proxy_port"),
	PROXY_USER("proxy_user"),
	PROXY_PASSWORD("proxy_password",true),
	JSCH_DEBUG("jsch_debug"),

	//specific to codi
	SOS_USER("sos_user"),
	CHANGE_MODIFIED_DATE_ON_SENT("change_modified_date_on_sent"),
	MAX_MACROCLASS_ZIP_FILES("max_macroclass_files_in_zip"),
	COMMIT_STRATEGIES("commit_strategies"),
	SENT_LOG_DIRECTORY("sent_log_dir"),
	
	SIGNATURE_WS("signature_ws"),
	SIGN_USERNAME("signature_user"),
	SIGN_PASSWORD("signature_password",true),
    ENCRYPTED_DIRS("encrypted_dirs"),
    SIGNED_DIRS("signed_dirs"),
	
	//specifics dh mail
	MAIL_ACCOUNT("mail_account"),
	MAIL_IMAP_PORT("mail_imap_port"),
	MAIL_IMAP_SERVER("mail_imap_server"),
	IMAP_PROTOCOL("mail_imap_protocol"),
    MAIL_FOLDER_LIST("mail_folder_list"),
	ENCRYPTED_MAIL_FOLDER_LIST("encrypted_mail_folder_list"),
	MAIL_FOLDER_FROM_DATE("mail_folder_from_date_sync"),
	MAIL_FOLDER_TO_DATE("mail_folder_to_date_sync"),
	REPORT_TO_SEND("report_to_send"),
	MAIL_PASSWORD("mail_account_password",true),
	SAVE_MAIL_PASSWORD("save_mail_password"),
	RECEIPT_SENDER_DOMAIN("pec_receipts_sender_domains"),
	ARCHIVE_SERVER("archive_server"),
	WS_URL("ws_url"),WS_USERNAME("ws_username"),WS_PASSWORD("ws_password"),
	
	//file pick strategies
	CODI_PICK_STRATEGIES("codi_file_pick_strategies"),
	EMAIL_PICK_STRATEGIES("email_pick_strategies"),
	RECEIPT_PICK_STRATEGIES("receipt_pick_strategies"),
	ISSUED_RECEIPT_PICK_STRATEGIES("issued_receipt_pick_strategies"),
	
    SIGNATURE_WS_AUTH_USER("signature_ws_auth_username"),
    SIGNATURE_WS_AUTH_PASSWORD("signature_ws_auth_password"),
	SIGN_DOMAIN("signature_domain"),
    
    SFTP_DOWNLOAD_OUTPUT_FOLDER("sftp_download_output_folder"), 
    SFTP_FOLDER_TO_DOWNLOAD("sftp_folder_to_download"), 
    SFTP_UPLOAD_FOLDER("sftp_upload_folder"), 
    SFTP_TEMP_FOLDER("sftp_temp_folder"), 
    SFTP_DOWNLOADED_FOLDER("sftp_downloaded_folder"),
    UPDATE_URL("update_url"),
    ASYNC_WS_MONITOR_FILE_DIR("async_ws_monitor_file_dir"),
    IMPORT_DATE_FORMAT("import_date_format"),
    /**
     * The key text starts with an upper-case M, and property lookups are case-sensitive, so stored
     * entries must match it exactly.
     */
    MAX_RECEIPT_ZIP_CONTENT_FILE_SIZE("Max_receipt_zip_content_filesize"),
    MAX_RECEIPT_ZIP_FILES("max_receipt_zip_files"),
    SCHEDULE_HOURLY_RATE("schedule_hourly_rate");

	/**
	 * Fixed when the constant is built: true only for constants created through the two-argument
	 * constructor with true.
	 */
	public boolean isObfuscated(){
		return isObfuscated;
	}

	@Override
	public String toString() {
		return text;
	}

	private final String text;
	private boolean isObfuscated;
	
	Property(String text, boolean obfuscated) {
        this.text = text;
        this.isObfuscated=obfuscated;
    }

	Property(String text) {
		this(text,false);
	}
	
	public static final String PROPERTIES_SEPARATOR = ";";
	public static final String KEY_VALUE_SEPARATOR = "->";
}
