package ui;

import android.content.DialogInterface;
import android.os.Handler;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import contacts.Element;
import contacts.ElementRequests;
import ru.talvovan.app_288000036641.BaseActivity;

/**
 * Asks for a new name of a contact group and sends the rename. The completion event of the
 * operation goes to the given handler, as for the other group operations.
 */
public class GroupRenameDialog {

	/** Shows the dialog over the activity; nothing happens without a live activity or a group. */
	public static void show(final BaseActivity activity, final Element group, final Handler handler) {
		if (group == null || activity == null || activity.isFinishing()) {
			return;
		}
		final String oldName = (group.getName() != null) ? group.getName() : "";
		final EditText edit = new EditText(activity);
		edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		edit.setSingleLine(true);
		edit.setText(oldName);
		edit.setSelection(oldName.length());

		new AlertDialog.Builder(activity)
				.setTitle("Переименовать группу")
				.setView(edit)
				.setPositiveButton("Переименовать", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = edit.getText().toString().trim();
						if (name.length() == 0) {
							Toast.makeText(activity, "Название группы не может быть пустым", Toast.LENGTH_LONG).show();
							return;
						}
						if (name.equals(oldName)) {
							return;
						}
						ElementRequests.renameGroup(group, name, handler, null);
					}
				})
				.setNegativeButton("Отмена", null)
				.show();
	}
}
