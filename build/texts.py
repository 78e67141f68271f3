"""Developer tool, used by build/resgen.py: the literal text of a view in a generated layout, worked out from the
Java code that uses the view (what the tab shows, what the button does, what the field is for), in place of the
view's id turned into words.  text_for(layout, vid) gives
- a short plain English text (a row label, a tab title, a button word; a switch's or check box's label says
  what it turns on; an EditText's is its hint),
- '' where the code always sets the text before the view shows (a row's name, time or size, a value filled in
  on start) or never shows a text in it (a row's check box): the layout carries no literal text then,
- None where resgen's own label is right (an existing @string, or the id's words read well).
TEXTS is keyed by view id; a 'layout:id' key holds the text of that id in that one layout.  The layout is the
file name without .xml.  Layouts written by hand (without resgen's marker line) do not come here."""

TEXTS = {
    # ---- shared ids: list rows and their parts, filled by the adapters
    'cb_select': '',                     # a row's (or a day heading's) check box: the row says what it selects
    'checkbox': '',
    'file_select': '',
    'txt_name': '', 'txt_time': '', 'txt_size': '', 'txt_path': '', 'txt_createDate': '',
    'tv_name': '', 'tv_time': '', 'tv_path': '', 'tv_filename': '', 'file_name': '',
    'tv_item_name': '', 'tv_item_tip': '', 'tv_prefre_name': '', 'tv_timeline_info': '',
    'tv_header_left': '', 'tv_header_right': '', 'header': '', 'header_time': '',
    'tv_percent': '', 'tv_speed': '', 'tv_item_space': '', 'tv_status_action': '',
    'tv_file_count': '', 'tv_file_size': '', 'more_count': '', 'tv_users_number': '',
    'tv_mode': '', 'tv_mode_desc': '',
    'photo_name': '', 'photo_num': '',
    'tv_user_name': '', 'tv_user_create_time': '',
    'backup_time': '', 'backup_count': '',
    'tv_device_name': '', 'tv_device_mac': '', 'tv_device_ip': '', 'tv_device_status': '',
    'btn_login_device': '',              # "Sign in" / "Signed in", set on every row of the device list
    'btn_bind_device': 'Bind',
    'item_device_list:btn_bind_device': '',   # the device list never shows it (binding is on its own screen)
    'iv_status': 'Not found',            # shown on a starred or listed file that no longer has a path
    'tv_admin': 'Admin',
    'tv_mine': 'Me',
    'item_listview_photo:btn_state': 'Back up',   # backs this phone album up
    'ibtn_into': 'Open folder',
    'nav_title': 'Duplicates',           # a duplicate group's heading, before its count and size
    'nav_delete': 'Delete',
    'delete_btn': 'Delete',
    'record_btn': 'Restore',             # restores the contacts from this backup
    'txt_title': '', 'tv_title': '',     # titles the code sets when the view is made
    'empty_text_two': '', 'txt_tip': '', 'txt_dialog_title': '',
    'search_edit': 'Search',
    'layout_tool': '',                     # a Mine tab row: its name (tv_name) is its word
    'item_listview_bt_view:layout_list': '',   # a torrent row: its file name is its word
    'btn_dialog_mid': 'Cancel',          # the download-then-share dialog: stops the download

    # ---- documents (activity_cloud_audio_doc), timeline
    'tab_file_all': 'All',
    'tab_file_doc': 'Documents',
    'tab_file_xls': 'Spreadsheets',
    'tab_file_ppt': 'Presentations',
    'tab_file_pdf': 'PDF',
    'tab_file_day': 'Days',
    'tab_file_month': 'Months',
    'tab_file_year': 'Years',
    'activity_cloud_audio_doc:search_edit': '',   # hint set for audio or documents
    'fragment_nav_cloud_dir:search_edit': '',     # hint set for private or public space

    # ---- device folders, downloads, uploads
    'layout_aria_task': 'Download tasks',   # opens the list of download tasks (offline downloads)
    'activity_cloud_dir:txt_name': '',      # set to "Eject USB disk" on the USB disk
    'layout_add_task': 'Add a download',
    'btn_upload_path': '',                  # "Upload to ..." set when the screen opens
    'activity_upload_file:btn_upload_path': 'Choose folder',
    'activity_upload_file:txt_dir_name': '',
    'txt_selet': 'Select all',
    'iv_right_arrow': 'Albums',             # back from an album's photos to the list of albums
    'layout_title_name': 'Albums',
    'activity_baidu_select_file:btn_upload': 'Download to device',   # the other screens set their own word
    'makedir_edit': 'Folder name',
    'layout_local_device': 'Torrents on this phone',
    'layout_my_space': 'My space',
    'layout_public_space': 'Public space',
    'layout_usb': 'USB storage',
    'tv_local_devcice_time': '', 'tv_my_space_time': '', 'tv_public_space_time': '', 'tv_usb_time': '',
    'layout_phone_usb_exist': 'USB disk on this phone',
    'activity_redun_select_file:txt_dir_name': '',
    'btn_paste': 'Choose',                  # takes the ticked folders back to the duplicate scan
    'txt_empty': 'This folder is empty',
    'all_file_redundant': 'Scan all files',
    'activity_duplicate_check:select_file_redundant': 'Scan chosen folders',
    'activity_duplicate_some:select_file_redundant': 'Add folders',
    'tv_total': '',
    'btn_copy_share': 'Copy to my device',  # copies the chosen shared files into a folder of the device

    # ---- sharing
    'tv_share_files_name': '', 'tv_tips': '',
    'layout_copy': 'Copy link',
    'layout_friend_sharing': 'Share with friends',
    'layout_share_wechat': 'WeChat',
    'layout_share_connect': 'Share a link',
    'btn_bottm_share': 'Cancel',            # closes the popup; "OK" once the link's lifetime is chosen
    'layout_popup_file_manage_share:tv_title': 'Share to',
    'layout_time_one_day': '1 day',
    'layout_time_six_day': '7 days',        # the code gives this link 604800 s
    'tv_app_download_url': '',
    'btn_share_app_download': 'Share download link',

    # ---- file popups
    'ibtn_info': 'Details',
    'tv_avatar': 'Set as cover',
    'tv_star': '',                          # "Star" / "Remove star", set when the popup opens
    'layout_star': '',                      # the row holding tv_star
    'txt_rename': 'Rename',
    'tv_view_grid': 'Grid',
    'tv_view_list': 'List',
    'layout_order_name': 'Sort by name',
    'layout_order_size': 'Sort by size',
    'layout_order_time': 'Sort by time',
    'moreScale': 'Ratio',                   # the video's picture ratio, cycled by a tap

    # ---- sign-in to other clouds, safe box
    'auth_baidu': 'Sign in to Baidu Netdisk',
    'activity_tianyi_login:auth_baidu': 'Sign in to Tianyi Cloud',
    'btn_unbind': 'Unlink account',
    'user_name': '',
    'old_password_edit': 'Current password',
    'new_password_edit': 'New password',
    'confirm_new_password_edit': 'New password again',
    'edit_question_one': 'Answer to question 1',
    'edit_question_two': 'Answer to question 2',
    'edit_question_three': 'Answer to question 3',
    'btn_modify_password': 'Change password',
    'btn_modify_secret': 'Change security questions',
    'btn_close_box': 'Close safe box',
    'btn_reset_box': 'Reset safe box',
    'activity_safebox_reset:btn_dialog_mid': 'Sign in again',    # verifies the account before a reset
    'btn_dialog_left': 'Cancel',
    'btn_dialog_right': 'Reset',
    'activity_safebox_reset:tv_desc': 'To reset the safe box, first sign in again with your account.',

    # ---- app settings, security, help, about
    'btn_app_setting_lock': 'Security',
    'layout_set_download_path': 'Download folder',
    'btn_app_setting_lan': 'Local network password',
    'btn_app_setting_clean_cash': 'Clear cache',
    'btn_app_setting_update': 'Check for updates',
    'switch_download': 'Transfer over mobile data',
    'switch_backup_net': 'Back up photos over mobile data',
    'download_save_path': '', 'cache_size': '',
    'btn_app_download_url': 'App download page',
    'im_app_download_url': 'Share download link',
    'switch_fingerprint': 'Unlock with fingerprint',
    'switch_gesture': 'Unlock with a pattern',
    'create_update_gesture': 'Change unlock pattern',
    'edit_p': 'New password',
    'edit_p_c': 'New password again',
    'tv_lan_id': '',
    'btn_help_with_faqs': 'Frequently asked questions',
    'btn_function_brief': 'Features',
    'edit_text_content': 'Describe the problem',
    'edit_text_contact': 'Phone or email (optional)',
    'btn_post': 'Send',
    'app_version': '', 'version_info': '',
    'btn_about_privacy_policy': 'Privacy policy',
    'btn_about_licenses': 'User agreement',
    'btn_about_copyright': 'Copyright',
    'btn_about_software_licenses': 'Open-source licences',
    'btn_about_code_licenses': 'Source code',
    'btn_about_test_wrap': 'USB disk test',        # the hidden test entry opens the phone's USB disk files
    'tv_min_shown_number': '',
    'btn_smart_setting_number': 'Show people with at least',
    'btn_smart_setting_test': 'Test',
    'btn_start_use': 'Get started',
    'tv_debug_version': '',
    'tv_skip': 'Skip',

    # ---- imgcode_dialog (the sign-in's picture code)
    'et_image_code': 'Code',
    'iv_imag_virfycode': 'Code picture; tap for another',
    'tv_dialog_title': 'Enter the code in the picture',
    'tv_dialog_subtitle': 'Enter the code in the picture to go on',
    'tv_dialog_error': 'Wrong code, try again',

    # ---- users, apps on the device
    'tv_user_account_info': '', 'tv_user_used_space_info': '', 'tv_user_record_info': '',
    'tv_user_login_time_info': '', 'tv_user_login_device_info': '', 'tv_login_terminal': '',
    'btn_account_delete': 'Delete user',
    'btn_terminal': 'Signed-in phones',
    'tv_public_space_auth': '', 'tv_usb_space_auth': '',     # "Allowed" / "Not allowed"
    'switch_public_space_auth': 'Access to public space',
    'switch_usb_space_auth': 'Access to USB storage',
    'tv_usb_perm': '', 'tv_public_perm': '',
    'tv_title_left': '',
    'activity_time_machine:btn_state': 'Time Machine backup',
    'tv_app_info': '', 'tv_id': '',
    'btn_time_machine_pwd': 'Password',
    'btn_usb': 'Share USB storage',
    'btn_download': None,
    'activity_samba_path:btn_download': 'Share downloads',
    'btn_wanwu': 'Share app folder',
    'activity_dlna_path:btn_usb': 'Include USB storage',
    'activity_dlna_path:btn_download': 'Include downloads',
    'btn_public_path_setting': 'Public folders',

    # ---- device: state, info, updates, checks, power, sleep
    # values filled in on start or from the device's answer: this screen has no row labels, a placeholder
    # word would read as one (and stay where a second disk is missing)
    'tv_upload_speed': '', 'tv_download_speed': '', 'tv_active_time': '', 'tv_disk_temperature': '',
    'tv_disk1_temperature': '', 'tv_disk2_temperature': '', 'tv_unit_upload': '', 'tv_unit_download': '',
    'tv_sn_info': '', 'tv_uid_info': '', 'tv_memory_info': '', 'tv_cpu_info': '', 'tv_disk_b_desc': '',
    'tv_mac_info': '', 'tv_ip_info': '', 'tv_device_product': '', 'tv_device_product_name': '',
    'tv_disk_a_space': '', 'tv_disk_b_space': '', 'tv_disk_a_mode': '', 'tv_disk_b_mode': '',
    'tv_disk_a_sn': '', 'tv_disk_b_sn': '',
    'copy_sn': 'Copy serial number',
    'copy_mac': 'Copy MAC address',
    'copy_uid': 'Copy user ID',
    'copy_ip': 'Copy IP address',
    'tv_disk_format_type': 'Disk mode',          # opens the disk mode screen; set to LVM / RAID1 on load
    'app_ver': '', 'device_version_info': '',
    'layout_app_ver': 'App version',
    'layout_device_version': 'Device firmware',
    'device_version': 'Device firmware',
    'tv_now_verion': '', 'tv_new_version': '',
    'switch_auto_upgrade': 'Upgrade automatically',
    'btn_check_sql': 'Check database',
    'btn_check_file_sys': 'Check file system',
    'btn_action': '', 'title_check': '', 'tv_desc': '', 'last_check_time': '',
    'a_disk_slot': '', 'b_disk_slot': '',
    'tv_a_disk_status': '', 'tv_a_disk_name': '', 'tv_a_disk_size': '', 'tv_a_disk_time': '', 'tv_a_disk_sn': '',
    'tv_b_disk_status': '', 'tv_b_disk_name': '', 'tv_b_disk_size': '', 'tv_b_disk_time': '', 'tv_b_disk_sn': '',
    'switch_auto_power': 'Scheduled power on and off',
    'btn_device_auto_on_time': 'Power on at',
    'btn_device_auto_off_time': 'Power off at',
    'btn_device_auto_repeat': 'Repeat',
    'tv_device_on_time': '', 'tv_device_off_time': '', 'tv_device_auto_repeat': '',
    'switch_disk_dormant': 'Scheduled disk sleep',
    'btn_device_auto_dormant_time': 'Sleep at',
    'btn_device_auto_awaken_time': 'Wake at',
    'btn_device_auto_reuse': 'Repeat',
    'tv_device_auto_dormant_time': '', 'tv_device_auto_awaken_time': '', 'tv_device_auto_reuse': '',
    'layout_force_awaken': 'Wake the disks now',

    # ---- disks: change, format, move, other group, new disks
    'content': '',
    'activity_disk_transfer:content': 'Moves the data from the old disk to the new one. The device restarts '
                                      'when it is done.',
    'btn_exit': 'Power off',
    'btn_power': 'Power off',
    'btn_transfer': 'Move data',
    'btn_format': 'Format disks',
    'layout_format_start_desc': '',
    'edit_input_confirm': 'Format disk',   # the words the user must type (disk_format_start_tips2)
    'disk_space': '', 'disk_serial_number': '', 'disk_model_number': '',
    'disk_space_a': '', 'disk_serial_number_a': '', 'disk_model_number_a': '',
    'disk_space_b': '', 'disk_serial_number_b': '', 'disk_model_number_b': '',
    'tv_old_model': '',
}

# Hand-written layouts (no marker line: resgen leaves them alone), for the lead to apply by hand: the gallery's
# people headings now read the Mine tab's count unit txt_people (" users"); they head the list of people.
HAND = {
    'fragment_smartkit_per_add:layout_title_personal': 'People',
    'fragment_smartkit_map:layout_title_personal': 'People',
}


def text_for(layout, vid):
    """The literal text of view vid in layout (file name, with or without .xml): a text, '' for none, or
    None to keep resgen's label."""
    layout = layout[:-4] if layout.endswith('.xml') else layout
    key = '%s:%s' % (layout, vid)
    if key in TEXTS:
        return TEXTS[key]
    return TEXTS.get(vid)
