package app.ui;

import android.content.Context;

import util.StringUtils;
import ru.talvovan.app_288000036641.ApplicationCustom;

/**
 * Класс по поиску ресурсов по текстовым
 * именам.
 * Для пустых аргументов и при ошибках возвращает -1.
 */
public class ResourceLookup {

	// Найти любой ресурс по имени и контейнеру
	public static int getResourceId(Context ctx, final String objectName, 
			final String container) {
		// Пустые имена ресурсов
		if (StringUtils.orDefault(objectName, "").length() == 0) {
			// Missing name or type gives -1 without touching resources.
			return -1;
		}
		if (StringUtils.orDefault(container, "").length() == 0) {
			return -1;
		}
		
		// Null контекст
		if (ctx == null) {
			// With no context passed, the application context is used instead.
			ctx = ApplicationCustom.getAppContext();
		}
		if (ctx == null) {
			return -1;
		}
		
		try {
			// getIdentifier returns 0, not -1, when no resource matches, so callers must check for
			// both values.
			return ctx.getResources().getIdentifier(objectName, container, ctx.getPackageName());
		} catch (Exception e) {
			return -1;
		}
	}
	// Найти иконку по имени
	public static int getDrawableId(Context ctx, final String objectName) {
		return getResourceId(ctx, objectName, "drawable");
	}
	// Найти RAW-ресурс по имени
	public static int getRawId(Context ctx, final String objectName) {
		return getResourceId(ctx, objectName, "raw");
	}
}
