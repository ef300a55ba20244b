package app.marks.ui;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import app.system.SystemUtils;
import ui.ActionDispatcher;
import app.ui.BackgroundNotifier;
import app.ui.BackgroundNotifier.PendingRequest;
import app.ui.BackgroundNotifier.PendingTask;
import app.ui.Logger;
import app.forum.adapter.Mark;
import app.ui.ScreenUtils;
import app.ui.SessionManager;
import app.ui.ViewUtils;

import contacts.Element;

import ru.talvovan.app_288000036641.ApplicationCustom;
import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.NotificationResponseActivity;

/**
 * Базовый класс всех фрагментов в приложении
 */
public class BaseFragment extends Fragment implements Handler.Callback {
    
    /**
     * Хранилище отложенных запросов
     */
    private Set<PendingRequest> pendingRequests;
    /**
     * Хранилище отложенных задач
     */
    private Set<PendingTask> pendingCallbacks;

    /**
     * Признак того, что при скрытии фрагмента сообщать активити о смене видимости не нужно
     */
    protected boolean skipVisibilityUpdates = false;

    /**
     * Признак вывода уведомлений для экрана фрагмента
     */
    public boolean showNotifications = true;
    /**
     * Параметр, передаваемый при выводе уведомлений для экрана фрагмента
     */
    public boolean notificationsEnabled = true;
    
    //
    // Считаем, что клавиатура убрана по умолчанию
    //
    /**
     * Признак видимости клавиатуры
     */
    public boolean keyboardVisible = false;
    /**
     * Корневой элемент фрагмента
     */
    private View rootView = null;
    /**
     * Признак видимости фрагмента
     */
    public boolean resumed = false;
    
    /**
     * Обработчик смены признака видимости клавиатуры
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener = null;
    /**
     * Хранилище отложенных задач, подписываемых на сообщения при активации фрагмента
     */
    private ArrayList<Pair<Integer, Runnable>> deferredTasks = null;
    /**
     * Хранилище обработчиков сообщений
     */
    private HashMap<Integer, HashSet<Object>> handlerTargets = null;
    /**
     * Ссылка на корневой элемент
     */
    private WeakReference<View> rootViewRef = null; 
    /**
     * Обработчик возврата результатов
     */
    private ResultListener resultListener = null;
    /**
     * Обработчик закрытия фрагмента
     */
    private DismissListener closeListener = null;
    /**
     * Флаг остановки фрагмента
     */
    private boolean stopped = false;
    /**
     * Признак того, что клавиатура уже скрыта при паузе и при остановке её скрывать не нужно
     */
    private boolean skipStopHide = false;
    /**
     * Информация о сохраненном состоянии фрагмента
     */
    private Bundle pendingState = null;
    /**
     * Признак того, что состояние фрагмента восстановлено
     */
    private boolean stateRestored = false;

    /*
     * Сброс сохраненного состояния фрагмента
     */
    private void resetPendingState() {
        this.pendingState = null;
    }
    
    /**
     * Построить описание фрагмента
     */
    public static String describeFragment(Fragment fr) {
    	//
    	if (fr == null) {
    		// Gives log lines a fixed marker instead of failing on null.
    		return "fragment_is_null";
    	}
    	//
    	if (fr instanceof BaseFragment) {
    		return  ((BaseFragment)fr).getLogName();
    	} else
    		return fr.toString();
    }

    /*
     * Обновить обработчик клавиатуры
     * @param enable Если true, состояние клавиатуры учитывается
     */
    private void updateKeyboardListener(boolean enable) {

        // Created once and reused, so the instance removed later is the same one that was added.
        if (this.keyboardListener == null) {
            this.keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                
                @Override
                public void onGlobalLayout() {
                    
                    if (rootView != null) {
            
                        // This is the height of the window root minus the fragment root. A large
                        // gap is read as space taken by the soft keyboard.
                        int rootViewHeight = rootView.getRootView().getHeight() - rootView.getHeight();
                        // Gaps above 200 dp count as "keyboard shown". For example, if the
                        // threshold converts to 600 px, a gap of 820 px counts as shown and 150 px
                        // as hidden.
                        if (rootViewHeight > ViewUtils.dpToPx(200.0F, ApplicationCustom.getAppContext())) {
            
                            // Считаем, что клавиатура показана
                            if (!keyboardVisible) {
                                
                                // The callback fires only on a transition, and it runs before the
                                // flag flips, so inside it keyboardVisible still holds the old
                                // state.
                                onKeyboardShown(rootViewHeight);
                                keyboardVisible = true;
                            }
                        } else {
                            // Считаем, что клавиатура не показана
                            if (keyboardVisible) {
                                
                                onKeyboardHidden(rootViewHeight);
                                keyboardVisible = false;
                            }
                        }
                    }
                }
           };            
        }
        
        // This uses the strong rootView field from onViewCreated, not the weak reference behind
        // getRootView.
        if (rootView != null && this.keyboardListener != null) {
        
            if (enable) {
                
                this.rootView.getViewTreeObserver().addOnGlobalLayoutListener(this.keyboardListener);
            } else {
        
                // removeOnGlobalLayoutListener exists only from API 16. Older releases need the
                // deprecated removeGlobalOnLayoutListener.
                if (Logger.isSdkAtLeast(16)) {
                    
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this.keyboardListener);
                } else {
                    
                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this.keyboardListener);
                }
            }
        }
    }

    /**
     * Обработчик события паузы фрагмента
     */
    @Override
    public void onPause() {
        
        this.stopped = true;
        Logger.info("EVENT", "onPause:"+this.toString());
        this.resumed = false;
        
        if (!this.skipVisibilityUpdates)
            this.notifyVisibilityChanged(false);
        
        toggleDeferredTasks(false);
        ru.talvovan.app_288000036641.BaseActivity.clearPendingTasks(this.handlerTargets, "bf.onpause");
        this.handlerTargets = null;

        // The subscriptions are dropped, but the sets are kept so onStart can subscribe the same
        // entries again.
        if (this.pendingRequests != null) {
            
            // Если есть отложенные запросы, удаляем их
            for(PendingRequest current : this.pendingRequests) {
                
                if (current != null)
                    BackgroundNotifier.unsubscribe(current.element, current.requestType, -1);
            }
        }

        if (this.pendingCallbacks != null) {

            for(PendingTask current : this.pendingCallbacks) {

                if (current != null)
                    BackgroundNotifier.unsubscribeCallback(current.getElement(), current.type, current.listener);
            }
        }

        
        // Убираем клавиатуру
        hideKeyboard();
        // The keyboard was already hidden here, so the flag tells onStop to skip a second hide.
        // onStop then clears it.
        this.skipStopHide = true;
              
        Mark.clear(this.getInstanceId());
        onActiveChanged(false);

        // The flag is reset without calling onKeyboardHidden, so subclasses get no hidden callback
        // on pause.
        this.keyboardVisible = false;
        this.updateKeyboardListener(false);
        
        super.onPause();        
    }

    
    @Override
    public void onResume() {
        this.stopped = false;
        Logger.info("EVENT", "onResume:"+this.toString());
        super.onResume();

        SystemUtils.onResumed();
        // pendingState may be null. It is handed over once and cleared right after, so it applies
        // to a single resume only.
        onRestoreState(this.pendingState);
        resetPendingState();
        if (showNotifications)
            NotificationResponseActivity.setCurrentScreen(this.getScreenName(), notificationsEnabled);
        
        this.resumed = true;
        
        SessionManager.refresh();
        
        notifyVisibilityChanged(true);
        toggleDeferredTasks(true);
        updateKeyboardListener(true);
    }

    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        
        super.onSaveInstanceState(outState);
        
        // A failure in a subclass's saveState is ignored after super has already saved its own
        // state.
        try {
            
            Logger.debug("BF", String.format("%s>save_state", this.toString()));
            this.saveState(outState);
        } catch(Exception ex) {}
    }

    @Override
    public void onStart() {
        
        this.stopped = false;
        Logger.info("EVENT", "onStart:"+this.toString());
        super.onStart();
        
        SessionManager.refresh();      
        
        // Если есть отложенные запросы, подписываемся
        if (this.pendingRequests != null) {
            
            for(PendingRequest current : this.pendingRequests) {
                
                if (current != null)
                    BackgroundNotifier.subscribe(current.element, current.requestType);
            }
        }

        // Если есть отложенные запросы, подписываемся
        if (pendingCallbacks != null) {

            for(PendingTask current : pendingCallbacks) {

                if (current != null)
                    BackgroundNotifier.subscribeCallback(current.getElement(), current.type, current.listener);
            }
        }
        
        
        this.notifyVisibilityChanged(true);
    }
    
    @Override
    public void onStop() {
        
        this.stopped = true;
        Logger.info("EVENT", "onStop:"+this.toString());
        if (!this.skipVisibilityUpdates)
            this.notifyVisibilityChanged(false);
        
        if (!this.skipStopHide )
            hideKeyboard();
        else
            this.skipStopHide = false;
        
        this.keyboardVisible = false;
        updateKeyboardListener(false);
        
        super.onStop();
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        
        // The strong reference used by the keyboard listener is set before the listener is
        // registered.
        this.rootView = view;
        super.onViewCreated(view, savedInstanceState);

        updateKeyboardListener(true);
    }
    
    /*
     * Добавить запрос в список ожидания подписки
     */
    protected void addPendingRequest(Element element,int requestType ) {

        // Requests are only collected here; they are subscribed at the next onStart.
        if (this.pendingRequests == null)
            this.pendingRequests = new HashSet<PendingRequest>();
        
        PendingRequest request = new PendingRequest(element, requestType, 0L, -1);
        this.pendingRequests.add(request);
    }
    
    /**
     * Вызывается при показе клавиатуры
     */
    public void onKeyboardShown(int rootViewHeight) {}

    /**
     * Вызывается при скрытии клавиатуры
     */
    public void onKeyboardHidden(int rootViewHeight) {}
    
 
    /**
     * Загрузка данных
     */
    public boolean loadState(Bundle bundle) {

        // The default reports that nothing was restored, which onActivityCreated stores in stateRestored.
        return false;
    }
    
    /**
     * Сохранить состояние фрагмента
     */
    public void saveState(Bundle outState) {}

    /**
     * Обработчик отложенного состояния при возобновлении фрагмента
     */
    protected void onRestoreState(Bundle pendingState) {
    }

    /**
     * Имя экрана фрагмента
     */
    public String getScreenName() {
        // Subclasses may override this to report a fixed screen key.
        return this.getClass().getSimpleName();
    }
    
    /**
     * Получить размеры экрана
     */
    public Point getScreenSize() {
        
        try {
            
            return ScreenUtils.getActivityWindowSize(getActivity());
        } catch(Exception ex) {
            Logger.logException(ex);
            // Callers get 0 by 0 on any failure and must handle a zero size.
            return new Point(0, 0);
        }
    }

    /**
     * Имя фрагмента для журнала
     */
    public String getLogName() {
    	return this.toString();
	}

    /**
     * Получить обработчик сообщений
     */
    public Handler getHandler() {
    	//
    	if (getActivity() instanceof BaseActivity) {
    		return ((BaseActivity ) getActivity()).getHandler();
    	} else
    		return null;
	}
    
    /**
     * Получить идентификатор экземпляра фрагмента
     */
    public String getInstanceId() {
    	// Messages with what == 20 and Mark.clear both identify the fragment by this string, so
    	// overriding it changes which messages match.
    	return this.toString();
	}    
    
    /**
     * Получить ссылку на главное активити приложения
     */
    public BaseActivity getMainActivity() {
    	//
    	Activity a = getActivity();
    	if(a == null)
    		return null;

    	if(a instanceof BaseActivity)
    		return (BaseActivity)a;
          return null;
    }

    /**
     * Открыть элемент, нажатый на экране фрагмента: его обрабатывает главное активити, как нажатие
     * на своём экране
     * @param clickType Вид нажатия, передаётся активити
     */
    public void openElement(Element element, int clickType) {
    	//
    	BaseActivity activity = getMainActivity();
    	if (activity != null && element != null)
    		activity.handleElementClick(element, clickType);
    }

    /**
     * Загрузить аргументы фрагмента
     */
    public Bundle resolveArguments(Bundle savedInstanceState) {
        Bundle savedState = savedInstanceState;
        // The bundles are never merged. A non-null savedInstanceState hides every key in getArguments().
        if (savedState == null)
        	savedState = this.getArguments(); 
        //
        return savedState;
    }

    /**
     * Получить ссылку на корневое представление фрагмента
     */
    public View getRootView() {
    	// Returns null before setRootView, after onDestroy, or once the weakly held view has been
    	// collected.
    	if (rootViewRef == null)
    		return null;
    	//
    	return this.rootViewRef.get();
	}
    
    public boolean handleBackPressed() {
		return false;
	}
    
    /**
     * Обработчик сообщений фрагмента
     */
    @Override
    public boolean handleMessage(Message message) {
        
        switch(message.what) {
        
        // Смена активности фрагмента
        case 20:
            
            // A null payload deactivates every fragment that sees it, and it still returns false
            // so other handlers receive it too.
            if (message.obj == null) {
                
                onActiveChanged(false);
            } else {
                
                // Payloads that are not strings are ignored.
                if (!(message.obj instanceof String))
                    break;
                String instanceName = (String)message.obj;
                if (instanceName.equals(getInstanceId())) {
                    
                    // arg2 == 0 means active; any other value means inactive.
                    boolean visible = (message.arg2 == 0 ? true : false);
                    this.onActiveChanged(visible);
                    return true;
                }
            }
            break;
        }        
        
        return false;
    }

    /**
     * Убрать с экрана клавиатуру
     */
    public void hideKeyboard() {
        
        Activity activity = getActivity();
        if (activity == null)
            return;
        
    	//
        View view = activity.getCurrentFocus();
        //
        if (view != null) {
            // A focused view is needed for the window token. Without focus nothing is hidden.
            InputMethodManager inputMethodManager = (InputMethodManager) activity
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    
    /**
     * Отсоединить корневое представление фрагмента от родителя
     */
    public void invalidateView() {
        
        try {

            View totalView = getRootView();
            if (totalView == null)
                return;
            
            ViewGroup vwGroup = (ViewGroup)totalView.getParent();
            if (vwGroup == null)
                return;

            // This removes every child of the parent, not only this root, so the reused root can
            // be attached again. A view that still has a parent cannot be added elsewhere.
            vwGroup.removeAllViews();
            
        } catch(Exception ex) {
            
            Logger.logException(ex);
            Logger.warn("BFRAGM", String.format("%s invalidateTotalView e=%s", toString(),ex.getMessage()));
        }
    }
    
    /**
     * Вернуть управление обработчику закрытия фрагмента
     */
    public void notifyDismissed() {
        
        if (this.closeListener != null)
            this.closeListener.onDismiss();
    }

    public void onBecameVisible() {}

    /**
     * Показать или скрыть индикатор загрузки фрагмента; фрагменты со своим индикатором
     * переопределяют этот метод
     */
    public void onPreloader(boolean on) {}
    
    /**
     * Вернуть данные обработчику
     */
    public void dispatchResult(String param) {
        
        if (this.resultListener != null)
            this.resultListener.onResult(param);
    }

    /**
     * Обработчик инициализации фрагмента
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        
        super.onActivityCreated(savedInstanceState);

        // This is reset on every call, so the flag reflects only the latest restore attempt.
        this.stateRestored = false;
        
        if (savedInstanceState != null) {
            
            
            Logger.debug("BF", String.format("%s>load_state", this.toString()));
            this.stateRestored = loadState(savedInstanceState);
        }
            
    }     

    /**
     * Уведомить о смене признака видимости фрагмента
     */
    public void notifyVisibilityChanged(boolean visibility) {
        
        if (getActivity() instanceof BaseActivity) {
            
            ((BaseActivity)getActivity()).onFragmentVisibilityChanged(this, visibility);
        }
    }
    

    /**
     * Уведомитель о закрытии фрагмента
     */
    public interface DismissListener {
 
        
        /**
         * Уведомитель о закрытии фрагмента
         */
        public abstract void onDismiss();
    }

    /**
     * Задать уведомитель о закрытии фрагмента
     */
    public void setDismissListener(DismissListener listener) {
        
        closeListener = listener;
    }

    /**
     * Интерфейс обработки возврата фрагмента с результатом
     */
    public interface ResultListener {
    
        /**
         * Получить результат
         */
        public abstract void onResult(String extra);
    }
    
    /**
     * Установить обработчик возврата фрагмента 
     */
    public void setResultListener(ResultListener listern) {
        
        this.resultListener = listern;
    }
    
    /**
     * Задать состояние фрагмента при возврате на него фокуса
     */
    public void setPendingState(Bundle dt) {
        
        this.pendingState = dt;
    }      
    
    /**
     * Задать корневое представление фрагмента
     */
    public void setRootView(View view) {
    	//
    	this.rootViewRef = new WeakReference<View>(view);
	}
    
    /**
     * Метод, вызываемый при изменении признака активности фрагмента 
     */
    public void onActiveChanged(boolean active) {}
    
    /**
     * Изменить хранилище обработчиков сообщений для фрагмента
     * @param what Тип запроса
     * @param target Обработчик
     * @param add Если true, добавляем
     */
    public void updateHandlerTargets(int what, Object target, boolean add) {
    	//
        if (target == null)
        	return;
        //
    	if (this.handlerTargets == null)
    		this.handlerTargets = new HashMap<Integer, HashSet<Object>>();
    	//
    	HashSet<Object> widgets = this.handlerTargets.get(what);
    	// A new set is put into the map below. Removing the last target leaves an empty set rather
    	// than deleting the key.
    	if (widgets == null) widgets = new HashSet<Object>();
    	//
    	if (this.handlerTargets != null)
	    	synchronized (this.handlerTargets) {
		    	if (add) 
		    		widgets.add(target);
		    	else
		    		widgets.remove(target);
		    	//
		    	this.handlerTargets.put(what, widgets);
			}
	}

    /**
     * Подписать или отписать отложенные задачи на сообщения
     * @param add Если true, подписываем
     */
    public void toggleDeferredTasks(boolean add) {
    	//
    	if (this.deferredTasks == null || this.deferredTasks.size() == 0)
    		return;
    	//
    	Iterator<Pair<Integer, Runnable>> it = this.deferredTasks.iterator();
        if (it == null)
        	return;
        //
        while (it.hasNext()) {
        	//
    		Pair<Integer, Runnable> pair = it.next();
    		// Null entries are skipped. Every other task is registered or unregistered under its
    		// own message type.
    		if (pair != null) {
    			int msgType = pair.first;
    			Runnable task = pair.second;
    			//
    			if (add)
	        		ActionDispatcher.register(msgType, task);
	        	else
	        		ActionDispatcher.unregister(msgType, task);
    		}
		}
	}
    
    
    /**
	 * Очистка ресурсов вьюхи
	 */
	@Override
	public void onDestroy() {
		
		// With both references cleared, getRootView returns null, so the next onCreateView
		// inflates a new layout instead of reusing the old one.
		this.rootViewRef = null;
		this.rootView = null;
		//
		super.onDestroy();
	}
	
    @Override
	public void onDestroyView() {
    	super.onDestroyView();
    }
}
