/*
 * Runs a batch of drawing commands on the main thread. For each command it picks which of the
 * command's two stored directions to execute, can record the command into the undo history, can
 * send it to collaborators, and lets an optional listener observe each step. executeCommands
 * drives the whole flow. While a step runs, fields hold that step's state: the current command and
 * direction, the send flags, the extra-data permission and the send-only name sets. The extra-data
 * accessors act on that current command, so they only work while a batch is in progress.
 * Separately, the manager records the latest collaboration ID per direction type and target, and
 * checks whether an ID carries this manager's generator prefix.
 */
package com.zenvitec.un.draw2.module.command;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtApplicationUtility;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationTarget;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationType;
import com.zenvitec.un.draw2.module.command.direction.DrDirection;
import com.zenvitec.un.draw2.module.command.direction.DrDirectionType;
import com.zenvitec.un.draw2.module.undo.DrUndoManager;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * One instance serves one module context. Most entry points log and return a neutral value once
 * destroy has run. generateDistinctTargetTypeFromDirectionType gives each direction type its own
 * block of 10000 target types. For example, local type 37 with a direction type whose intValue is
 * 2 yields 37 + 10000 * 3 = 30037. Local types of 10000 or more log and return -1.
 */
public class DrCommandManager
{
	// コンストラクタ
	public DrCommandManager(DrModuleContext context) {
		
		// コンテキストを設定する
		m_context = context;
		
		// ID生成を初期化する
		m_idGenerator = new DrUtIdGenerator();
		// The generator prefix comes from the context's start count. Every collaboration ID
		// generated here therefore shares the prefix that checkCurrentCollaborationId compares
		// against.
		m_idGenerator.setPrefix(m_context.startCount());
		
		// 状態を初期化する
		this.setAutoDestroyCommand(true);
		// By default, commands are destroyed after they run, and REGISTER requests really create
		// undo history.
		this.setDisableRegisterCommand(false);
		
	}

	// 破棄（処理系補助）
	@Override protected void finalize() throws Throwable {
		
		// 終了
		try {
			
			// 終了済みでない場合終了する
			if(!m_closed) this.destroy();
		
		} finally {
		
			// スーパークラスのメソッドを呼び出す
			super.finalize();
		
		}

	}
	
	// イベントリスナ
	public DrCommandEventListener eventListener() { return m_eventListener; }
	/**
	 * The listener may be null. Every notification in executeCommands first checks for null, then
	 * asks ignoreCommandEventType before calling the matching handler.
	 */
	public void setEventListener(DrCommandEventListener value) { m_eventListener = value; }
	DrCommandEventListener m_eventListener;
	
	// コマンド自動破棄
	public boolean autoDestroyCommand() { return m_autoDestroyCommand; }
	/**
	 * When true, each command that completes its step has destroy() called on it. A caller must
	 * not reuse a command object after executeCommands unless this is turned off.
	 */
	public void setAutoDestroyCommand(boolean value) { m_autoDestroyCommand = value; }
	private boolean m_autoDestroyCommand;
	
	// 登録要否（ヒストリを作成しない）
	public boolean disableRegisterCommand() { return m_disableRegisterCommand; }
	/**
	 * When true, REGISTER requests are downgraded to NORMAL. The command still runs, but no undo
	 * registration is begun or written.
	 */
	public void setDisableRegisterCommand(boolean value) { m_disableRegisterCommand = value; }
	private boolean m_disableRegisterCommand;
	
	// コマンド実行
	public void executeCommand(DrCommand command, DrCommandExecutionType type) {
		
		// 状態チェック
		if(m_closed ) { DrUtLogger.error(0x00000000, null); return; }
		
		// 引数チェック
		if(command == null) { DrUtLogger.error(0x00000001, null); return; }
		
		// コマンドを実行する
		this.executeCommands(IOSUtil.listWithObjects(new DrCommand[]{command}), type);
		
	}
	
	// コマンド集合実行
	public void executeCommands(final List<DrCommand> commands, DrCommandExecutionType type) {
		
		// 状態チェック
		if(m_closed ) { DrUtLogger.error(0x00000000, null); return; }
		
		// 引数チェック
		if(commands == null) { DrUtLogger.error(0x00000001, null); return; }
		// An empty list is rejected before the main-thread action is scheduled. No canvas queueing
		// or undo registration is started for it.
		if(commands.size() == 0) { DrUtLogger.error(0x00000002, null); return; }
		// Only the five concrete execution types are accepted; NONE or any other value logs and
		// returns.
		switch(type) {
		
		case NORMAL:
		case REVERSE:
		case UNDO:
		case REDO:
			break;
			
		case REGISTER:
			// Example: with registration disabled, REGISTER becomes NORMAL. isRegistration below
			// is then false, and the command runs as an ordinary forward execution.
			if(this.disableRegisterCommand()) {
				// REGISTERが無効 > NORMALとして実行
				type = DrCommandExecutionType.NORMAL;
			}
			break;
			
		default:
			DrUtLogger.error(0x00000003, null);	// 無効な値
			return;
		
		}
		
		// メインスレッドで処理する
		final DrCommandManager self = this;
		// The possibly rewritten type is copied into a final local so the anonymous Runnable can
		// read it.
		final DrCommandExecutionType executionType = type;
		// The whole batch runs inside the action given to performActionOnMainThread, locked on
		// this manager. destroy takes the same lock, so it cannot interleave with a batch inside
		// this block.
		DrUtApplicationUtility.performActionOnMainThread(new Runnable(){ public void run() { synchronized(self){
			
			// 二重実行チェック
			if(m_isExecutingCommand) {
				// A batch requested while the executing flag is still set is refused rather than
				// run nested.
				DrUtLogger.error(0x00000004, "DrCommand execution cannot be nested.");	// 二重実行
				return;
			}
			m_isExecutingCommand = true;

			// キューイングを有効にする
			boolean queueingStarted = !m_context.canvasQueueing();
			// Queueing is switched on only if it was off, and queueingStarted remembers that. The
			// finally block turns it off only when this call turned it on, so queueing started by
			// an outer caller stays on.
			if(queueingStarted) {
				m_context.setCanvasQueueing(true);
			}
			
			// UNDOマネージャを取得する
			final DrUndoManager undoManager = m_context.undoManager();
			
			// 登録の開始（UNDOモデルを作成する）
			final boolean isRegistration = (executionType == DrCommandExecutionType.REGISTER);
			// Registration is bracketed by beginRegistration here and endRegistration in the
			// finally block. The finally block runs even when an exception escapes the loop.
			if(isRegistration) undoManager.beginRegistration();
			
			// コマンドを実行する
			try {
				
				// 実行順を決定する（UNDOの場合は逆順）
				boolean reversed = (executionType == DrCommandExecutionType.UNDO);
				
				// コマンドを方向毎に順次実行する
				for(DrCommand command : (reversed ? IOSUtil.reversedList(commands) : commands)) {
					
					// コマンドが無効の場合スキップする
					if(command == null) { DrUtLogger.error(0x00000005, null); continue; }
					// The current command is set before its direction is chosen so the extra-data
					// accessors can reach it. It is cleared at the end of each completed or
					// skipped registration step.
					m_currentCommand = command;
					
					// コマンドの実行種別と方向を決定する
					// ・コマンドの状態と実行方向は次の通り
					//	UNDO			逆順・逆方向・追加情報編集可
					//	REDO			順順・順方向・追加情報編集可
					//	REGISTER		順順・順方向・追加情報編集可
					//
					DrCommandExecutionType directedType = executionType;
					// The table below maps the batch type to the type set on the command and to
					// the stored direction that runs. Example: in an UNDO batch, a command whose
					// isReversal() is true gets REDO and runs its forward direction. A normal
					// command in the same batch gets UNDO and runs its reverse direction.
					boolean useDirection = false;	// コマンドの順方向にある方向を実行する：true/逆方向にある方向を実行する：false
					// Extra-data permission starts false for every command. The table grants it
					// for UNDO, REDO and REGISTER; collaboration can grant it below. NORMAL and
					// REVERSE alone never get it.
					m_extraDataAcceptability = false;
					// The do/while(false) runs exactly once and only groups the choice.
					do {
						if(command.isReversal()) {
							
							// 逆順の場合 > 順方向と逆方向を反転させる
							
							switch(executionType) {
							
							case NORMAL:
								// [NORMAL > REVERSE]		逆方向
								directedType = DrCommandExecutionType.REVERSE;
								useDirection = false;
								break;
								
							case REVERSE:
								// [REVERSE > NORMAL]		順方向
								directedType = DrCommandExecutionType.NORMAL;
								useDirection = true;
								break;
								
							case UNDO :
								// [UNDO > REDO]			順方向
								directedType = DrCommandExecutionType.REDO;
								useDirection = true;
								m_extraDataAcceptability = true;	// 追加情報編集の権利を与える
								break;
								
							case REDO:
								// [REDO > UNDO]			逆方向
								directedType = DrCommandExecutionType.UNDO;
								useDirection = false;
								m_extraDataAcceptability = true;	// 追加情報編集の権利を与える
								break;
								
							case REGISTER:
								// [REGISTER]				順方向
								directedType = DrCommandExecutionType.REGISTER;
								useDirection = true;
								m_extraDataAcceptability = true;	// 追加情報編集の権利を与える
								break;
								
							// executionType was already limited to the five values above, so
							// neither default branch is reached.
							default :
								useDirection = true;
								break;
							
							}
							
						} else {
							
							// 順順の場合 > 反転しない
							
							switch(executionType) {
							
							case NORMAL :
								// [NORMAL]				順方向
								directedType = DrCommandExecutionType.NORMAL;
								useDirection = true;
								break;
								
							case REVERSE:
								// [REVERSE]			逆方向
								directedType = DrCommandExecutionType.REVERSE;
								useDirection = false;
								break;
								
							case UNDO :
								// [UNDO]				逆方向
								directedType = DrCommandExecutionType.UNDO;
								useDirection = false;
								m_extraDataAcceptability = true;	// 追加情報編集の権利を与える
								break;
								
							case REDO:
								// [REDO]				順方向
								directedType = DrCommandExecutionType.REDO;
								useDirection = true;
								m_extraDataAcceptability = true;	// 追加情報編集の権利を与える
								break;
								
							case REGISTER:
								// [REGISTER]			順方向
								directedType = DrCommandExecutionType.REGISTER;
								useDirection = true;
								m_extraDataAcceptability = true;	// 追加情報編集の権利を与える
								break;
								
							default :
								useDirection = true;
								break;
							
							}
						}
					} while(false);
		
					// 実行種別と実行方向を設定する
					command.setExecutionType(directedType);
					// useDirection selects the command's direction; otherwise its reverse
					// direction is used. A command with nothing stored on the needed side is
					// logged and skipped.
					m_currentDirection = (useDirection ? command.direction() : command.reverseDirection());
					if(m_currentDirection == null) { DrUtLogger.error(0x00000006, null); continue; }	// 方向が無効な場合:
				
					// データ送信を行うか調べる
					m_willSendCollaborationData = (m_context.isCollaborating() && (command.collaborationType() != DrCollaborationType.NONE) && (command.collaborationTarget() != DrCollaborationTarget.NONE));
					// Direct sending needs an active collaboration and a command whose
					// collaboration type and target are both not NONE. The indirect flag depends
					// only on the context. Either flag also grants extra-data permission.
					m_willSendCollaborationDataIndirectly = m_context.isCollaboratingIndirectly();

					// データ送信を行う場合は追加情報編集の権利を与える
					if(m_willSendCollaborationData || m_willSendCollaborationDataIndirectly) m_extraDataAcceptability = true;
				
					// 追加情報を準備する
					if(m_extraDataAcceptability) {
						
						// 追加データが無い場合 > 作成する
						if(command.extraData() == null) {
							// Missing extra-data models are created lazily. While registering they
							// go in the undo model's family, otherwise in the context model's
							// family, so they belong to whichever model this run writes into.
							IModel model = (isRegistration ? DrCommand.newEmptyExtraDataWithFamily(undoManager.undoModel()) : DrCommand.newEmptyExtraDataWithFamily(m_context.model()));
							command.setExtraData(model);
						}
						// The reverse side is prepared independently. An existing forward model
						// does not stop a missing reverse model from being created.
						if(command.reverseExtraData() == null) {
							IModel model = (isRegistration ? DrCommand.newEmptyExtraDataWithFamily(undoManager.undoModel()) : DrCommand.newEmptyExtraDataWithFamily(m_context.model()));
							command.setReverseExtraData(model);
						}
						
						// 追加情報フィルタを初期化する
						if(m_sendOnlyExtraDataNames == null) {
							// The send-only name sets are reused across commands and emptied here.
							// Names recorded for the previous command therefore never apply to
							// this one.
							m_sendOnlyExtraDataNames = new HashSet<String>();
						} else {
							m_sendOnlyExtraDataNames.clear();
						}
						if(m_sendOnlyReverseExtraDataNames == null) {
							m_sendOnlyReverseExtraDataNames = new HashSet<String>();
						} else {
							m_sendOnlyReverseExtraDataNames.clear();
						}
					}
					
					// Command処理開始通知
					if(
						(m_eventListener != null) &&
						!m_eventListener.ignoreCommandEventType(DrCommandEventType.DID_BEGIN_COMMAND, command, m_currentDirection)
					) {
						m_eventListener.handleDidBeginCommand(command, m_currentDirection);
					}
					
					// 送信する方向モデル
					IModel unsendModel = null;
					
					// 登録の場合 > UNDOモデルを作成する
					if(isRegistration) {

						// 逆方向が無いか保存できない場合エラー（処理しない）
						if(!m_currentDirection.hasReverse() || !m_currentDirection.canSave()) {
							// The command is about to be saved into the undo model, so registering
							// needs a direction that has a reverse and can be saved. If either is
							// missing, the command is skipped without being executed.
							DrUtLogger.error(0x00000007, null);
							
							// 補正
							if(m_willSendCollaborationData || m_willSendCollaborationDataIndirectly) {
								// This rollback undoes what was prepared above: the send flags,
								// both extra-data sides, the send-only names and the permission.
								// The current command and direction are then cleared. This path
								// does not reset the command's execution type or auto-destroy it.
								m_willSendCollaborationData = false;
								m_willSendCollaborationDataIndirectly = false;
							}
							if(m_extraDataAcceptability) {
								command.destroyExtraDataForReverse(false);
								command.destroyExtraDataForReverse(true);
								m_sendOnlyExtraDataNames.clear();
								m_sendOnlyReverseExtraDataNames.clear();
								m_extraDataAcceptability = false;
							}
							m_currentCommand = null;
							m_currentDirection = null;
							continue;
						}
					
						// Command実行事前通知
						if(
							(m_eventListener != null) &&
							!m_eventListener.ignoreCommandEventType(DrCommandEventType.WILL_EXECUTE_COMMAND, command, m_currentDirection)
						) {
							m_eventListener.handleWillExecuteCommand(command, m_currentDirection);
						}

						// コマンドを実行し、逆方向を作成する
						try {
							
							// 実行し逆方向を生成する
							DrDirection reverseDirection = m_currentDirection.executeAndCreateReverseDirection(true);
							
							// 逆方向を設定する
							if(useDirection) {
								// Passing true makes the direction execute and return its reverse.
								// The reverse is stored on the opposite side from the one that
								// ran: running the forward direction fills reverseDirection, and
								// running the reverse fills direction. If execution throws, the
								// error is only logged, and the command is still saved and
								// registered below.
								command.setReverseDirection(reverseDirection);
							} else {
								command.setDirection(reverseDirection);
							}
							
						} catch(Exception e) { DrUtLogger.error(0x00000008, null, e); }
						
						// Command実行後通知
						if(
							(m_eventListener != null) &&
							!m_eventListener.ignoreCommandEventType(DrCommandEventType.DID_EXECUTE_COMMAND, command, m_currentDirection)
						) {
							m_eventListener.handleDidExecuteCommand(command, m_currentDirection);
						}
						
						// コマンド保存先を準備する
						IModel commandModel = DrCommand.newEmptyCommandModelWithFamily(undoManager.undoModel());
						
						// コマンドを保存する
						command.saveToModel(commandModel);
						
						// UNDOモデル登録事前通知
						if(
							(m_eventListener != null) &&
							!m_eventListener.ignoreCommandEventType(DrCommandEventType.WILL_REGISTER_UNDO_MODEL, command, m_currentDirection)
						) {
							// The listener sees the saved command model just before it enters the
							// undo model and again just after.
							m_eventListener.handleWillRegisterUndoModel(commandModel, command, m_currentDirection);
						}
							
						// コマンドをUNDOモデルに登録（保存）する
						undoManager.registerUndoModel(commandModel);
						
						// UNDOモデル登録事後通知
						if(
							(m_eventListener != null) &&
							!m_eventListener.ignoreCommandEventType(DrCommandEventType.DID_REGISTER_UNDO_MODEL, command, m_currentDirection)
						) {
							m_eventListener.handleDidRegisterUndoModel(commandModel, command, m_currentDirection);
						}

						// データ送信が必要な場合 > 作業に使用したモデルから方向を取得する
						if(m_willSendCollaborationData) {
							if(useDirection) {
								// For sending, the half that was just executed is read back out of
								// the saved command model rather than saved a second time.
								unsendModel = DrCommand.getDirectionModelFromModel(commandModel);
							} else {
								unsendModel = DrCommand.getReverseDirectionModelFromModel(commandModel);
							}
						}
						
					} else {

						// Command実行事前通知
						if(
							(m_eventListener != null) &&
							!m_eventListener.ignoreCommandEventType(DrCommandEventType.WILL_EXECUTE_COMMAND, command, m_currentDirection)
						) {
							m_eventListener.handleWillExecuteCommand(command, m_currentDirection);
						}

						// コマンドを実行する
						try {
							
							// Passing false means no reverse is built. Outside registration the
							// command's stored directions stay as they are.
							m_currentDirection.executeAndCreateReverseDirection(false);
							
						} catch(Exception e) { DrUtLogger.error(0x00000009, null, e); }
							
						// Command実行後通知
						if(
							(m_eventListener != null) &&
							!m_eventListener.ignoreCommandEventType(DrCommandEventType.DID_EXECUTE_COMMAND, command, m_currentDirection)
						) {
							m_eventListener.handleDidExecuteCommand(command, m_currentDirection);
						}
						
					}
					
					// 追加情報を補正する
					if(!command.checkExtraDataPropertiesForReverse(false)) command.destroyExtraDataForReverse(false);
					// Together with the preceding line, any extra-data side that
					// checkExtraDataPropertiesForReverse rejects is destroyed before anything is
					// sent.
					if(!command.checkExtraDataPropertiesForReverse(true)) command.destroyExtraDataForReverse(true);
					
					// データ送信
					if(m_willSendCollaborationData) {
						
						// データ送信準備通知
						if(
							(m_eventListener != null) &&
							!m_eventListener.ignoreCommandEventType(DrCommandEventType.WILL_SEND_COLLABORATION_DATA, command, m_currentDirection)
						) {
							// unsendModel is still null outside registration. In that case
							// sendDirectionModel builds a temporary model from the current
							// direction.
							m_eventListener.handleWillSendCollaborationData(unsendModel, command, m_currentDirection);
						}

						// データを送信する
						DrCommandManager.this.sendDirectionModel(unsendModel);
					
						// データ送信済通知
						if(
							(m_eventListener != null) &&
							!m_eventListener.ignoreCommandEventType(DrCommandEventType.DID_SEND_COLLABORATION_DATA, command, m_currentDirection)
						) {
							m_eventListener.handleDidSendCollaborationData(unsendModel, command, m_currentDirection);
						}
					
					}
					
					// Command処理終了通知
					if(
						(m_eventListener != null) &&
						!m_eventListener.ignoreCommandEventType(DrCommandEventType.WILL_END_COMMAND, command, m_currentDirection)
					) {
						m_eventListener.handleWillEndCommand(command, m_currentDirection);
					}

					// 送信専用の追加情報を削除する
					if(m_extraDataAcceptability) {
						// Properties set with sendOnly are stripped after sending and after the
						// will-end notification, so they do not stay on the command. Each name set
						// already records the side it was written to.
						for(String extraDataPropertyName : m_sendOnlyExtraDataNames) {
							command.removeExtraDataPropertyForName(extraDataPropertyName, false);
						}
						for(String reverseExtraDataPropertyName : m_sendOnlyReverseExtraDataNames) {
							command.removeExtraDataPropertyForName(reverseExtraDataPropertyName, true);
						}
						m_sendOnlyExtraDataNames.clear();
						m_sendOnlyReverseExtraDataNames.clear();
					}
					
					// 状態を戻す
					m_willSendCollaborationData = false;
					m_willSendCollaborationDataIndirectly = false;
					m_extraDataAcceptability = false;
					m_currentCommand = null;
					m_currentDirection = null;
					
					// 実行種別をクリアする
					command.setExecutionType(DrCommandExecutionType.NONE);
					
					// コマンドを破棄する
					if(DrCommandManager.this.autoDestroyCommand()) command.destroy();
					
				}
			
			} catch (Exception e) {
				
				// コマンド実行エラー
				DrUtLogger.error(10, null, e);
			
			} finally {
				
				// 登録の終了
				if(isRegistration) undoManager.endRegistration();
				
				// キューイングを無効にする
				if(queueingStarted) {
					m_context.setCanvasQueueing(false);
				}
			
			}
			
		}}});
		
		// クリア
		m_willSendCollaborationData = false;
		// This reset runs after performActionOnMainThread returns and outside the lock. It repeats
		// the per-step cleanup and clears m_isExecutingCommand, which the runnable itself never
		// clears.
		m_willSendCollaborationDataIndirectly = false;
		m_extraDataAcceptability = false;
		m_currentCommand = null;
		m_currentDirection = null;
		if(m_sendOnlyExtraDataNames != null) m_sendOnlyExtraDataNames.clear();
		if(m_sendOnlyReverseExtraDataNames != null) m_sendOnlyReverseExtraDataNames.clear();
		
		// 実行フラグをクリア
		m_isExecutingCommand = false;
		
	}
	
	// コマンド実行状態
	public boolean isExecutingCommand() {
		
		// 状態チェック
		if(m_closed ) { DrUtLogger.error(0x00000000, null); return false; }
		
		// True from the nesting check inside the runnable until the final reset after
		// performActionOnMainThread returns.
		return m_isExecutingCommand;
	}
	
	// 現在の実行種別
	public DrCommandExecutionType currentExecutionType() {
		// Reports the current direction's execution type, not the command's. When no step is
		// running, there is no current direction and the result is NONE.
		return (m_currentDirection != null) ? m_currentDirection.executionType() : DrCommandExecutionType.NONE;
	}
	
	// データ送信の有無
	public boolean willSendCollaborationData() { return m_willSendCollaborationData; }
	/**
	 * Only meaningful during a step: it is set per command and reset to false afterwards.
	 */
	private boolean m_willSendCollaborationData;
	
	// 間接的データ送信の有無
	public boolean willSendCollaborationDataIndirectly() { return m_willSendCollaborationDataIndirectly; }
	/**
	 * Set from the context for every command. It only affects extra-data permission and the
	 * cleanup at the end of a step.
	 */
	private boolean m_willSendCollaborationDataIndirectly;
	
	// 追加情報の編集可否
	public boolean extraDataAcceptability() { return m_extraDataAcceptability; }
	/**
	 * Gates setExtraDataPropertyForName only; the other extra-data accessors below do not check
	 * it.
	 */
	private boolean m_extraDataAcceptability;
	
	// 追加情報の追加
	public void setExtraDataPropertyForName(String name, Object value, boolean reverse, boolean sendOnly) {
		
		// 状態チェック
		if(m_closed ) { DrUtLogger.error(0x00000000, null); return; }
		
		// 引数チェック
		if(name == null) { DrUtLogger.error(0x00000001, null); return; }
		
		// 追加情報の追加が許可されていない場合 > 無視する
		if(!m_extraDataAcceptability) { DrUtLogger.error(0x00000002, null); return; }
		
		// 現在のコマンドが無い場合 > 無視する（通常発生はしない）
		if(m_currentCommand == null) { DrUtLogger.error(0x00000003, null); return; }
		
		// コマンドが実行されていない場合 > 無視する
		switch(m_currentCommand.executionType()) {
		
		// The caller's reverse flag is relative to the direction now running. Example: during UNDO
		// the reverse direction runs, so reverse=false is flipped to true and the value goes into
		// the command's reverse extra data.
		case NORMAL :
		case REDO:
		case REGISTER:
			break;
			
		case REVERSE :
		case UNDO:
			reverse = !reverse;	// 逆方向が指定された場合 > 逆転する
			break;
			
		default:
			// コマンドが実行されていない
			// 何もしない
			DrUtLogger.error(0x00000004, null);
			return;
		}
		
		// 追加情報を設定する
		m_currentCommand.setExtraDataPropertyForName(name, value, reverse);
		
		// 送信専用の場合、送信後に削除する名前のリストに追加する
		if(sendOnly) {
			// The name is recorded under the already-flipped flag, matching the side it was
			// written to. The cleanup after sending therefore removes the right property.
			if(reverse) {
				m_sendOnlyReverseExtraDataNames.add(name);
			} else {
				m_sendOnlyExtraDataNames.add(name);
			}
		}
		
	}
	
	// 追加情報の取得
	public Object getExtraDataPropertyForName(String name, boolean reverse) {
		
		// 状態チェック
		if(m_closed ) { DrUtLogger.error(0x00000000, null); return null; }
		
		// 引数チェック
		if(name == null) return null;
		
		// 現在のコマンドが無い場合 > 無視する（通常発生はしない）
		if(m_currentCommand == null) return null;
		
		// コマンドが実行されていない場合 > 無視する
		switch(m_currentCommand.executionType()) {
		
		// Uses the same flip as setExtraDataPropertyForName. A null name or no current command
		// returns null without logging.
		case NORMAL :
		case REDO:
		case REGISTER:
			break;
			
		case REVERSE :
		case UNDO:
			reverse = !reverse;	// 逆方向が指定された場合 > 逆転する
			break;
			
		default:
			// コマンドが実行されていない
			// 何もしない
			DrUtLogger.error(0x00000001, null);
			return null;
		}
		
		// 追加情報を取得する
		return m_currentCommand.getExtraDataPropertyForName(name, reverse);
		
	}
	
	// 追加情報の削除
	public void removeExtraDataPropertyForName(String name, boolean reverse) {
		
		// 状態チェック
		if(m_closed ) { DrUtLogger.error(0x00000000, null); return; }
		
		// 引数チェック
		if(name == null) return;
		
		// 現在のコマンドが無い場合 > 無視する（通常発生はしない）
		if(m_currentCommand == null) return;
		
		// コマンドが実行されていない場合 > 無視する
		switch(m_currentCommand.executionType()) {
		
		// Uses the same flip, so reverse=false during REVERSE or UNDO removes from the command's
		// reverse extra data.
		case NORMAL :
		case REDO:
		case REGISTER:
			break;
			
		case REVERSE :
		case UNDO:
			reverse = !reverse;	// 逆方向が指定された場合 > 逆転する
			break;
			
		default:
			// コマンドが実行されていない
			// 何もしない
			DrUtLogger.error(0x00000001, null);
			return;
		}
		
		// 追加情報を削除する
		m_currentCommand.removeExtraDataPropertyForName(name, reverse);
		
	}
	
	// 追加情報のクリア
	public void removeAllExtraDataPropertiesForReverse(boolean reverse) {
		
		// 状態チェック
		if(m_closed ) { DrUtLogger.error(0x00000000, null); return; }
		
		// 現在のコマンドが無い場合 > 無視する（通常発生はしない）
		if(m_currentCommand == null) return;
		
		// コマンドが実行されていない場合 > 無視する
		switch(m_currentCommand.executionType()) {
		
		// Uses the same flip. Only the chosen side is cleared, and the send-only name sets are not
		// touched.
		case NORMAL :
		case REDO:
		case REGISTER:
			break;
			
		case REVERSE :
		case UNDO:
			reverse = !reverse;	// 逆方向が指定された場合 > 逆転する
			break;
			
		default:
			// コマンドが実行されていない
			// 何もしない
			DrUtLogger.error(0x00000001, null);
			return;
		}
		
		// 追加情報をクリアする
		m_currentCommand.removeAllExtraDataPropertiesForReverse(reverse);
		
	}
	
	// 追加情報のチェック
	public boolean checkExtraDataPropertiesForReverse(boolean reverse) {
		
		// 状態チェック
		if(m_closed ) { DrUtLogger.error(0x00000000, null); return false; }
		
		// 現在のコマンドが無い場合 > 無視する（通常発生はしない）
		if(m_currentCommand == null) return false;
		
		// コマンドが実行されていない場合 > 無視する
		switch(m_currentCommand.executionType()) {
		
		// Uses the same flip. Returns false, rather than logging, when no command is current.
		case NORMAL :
		case REDO:
		case REGISTER:
			break;
			
		case REVERSE :
		case UNDO:
			reverse = !reverse;	// 逆方向が指定された場合 > 逆転する
			break;
			
		default:
			// コマンドが実行されていない
			// 何もしない
			DrUtLogger.error(0x00000001, null);
			return false;
		}
		
		// 追加情報をチェックする
		return m_currentCommand.checkExtraDataPropertiesForReverse(reverse);
		
	}
	
	// 追加情報のカウント
	public int getExtraDataPropertyCountForReverse(boolean reverse) {
		
		// 状態チェック
		if(m_closed ) { DrUtLogger.error(0x00000000, null); return 0; }
		
		// 現在のコマンドが無い場合 > 無視する（通常発生はしない）
		if(m_currentCommand == null) return 0;
		
		// コマンドが実行されていない場合 > 無視する
		switch(m_currentCommand.executionType()) {
		
		// Uses the same flip. Returns 0 when closed, when no command is current, or when the
		// command is not executing.
		case NORMAL :
		case REDO:
		case REGISTER:
			break;
			
		case REVERSE :
		case UNDO:
			reverse = !reverse;	// 逆方向が指定された場合 > 逆転する
			break;
			
		default:
			// コマンドが実行されていない
			// 何もしない
			DrUtLogger.error(0x00000001, null);
			return 0;
		}
		
		// 追加情報の数を取得する
		return m_currentCommand.getExtraDataPropertyCountForReverse(reverse);
		
	}
	
	// 追加プロパティ名一覧の取得
	public List<String> allExtraDataPropertyNamesForReverse(boolean reverse) {
		
		// 状態チェック
		if(m_closed ) { DrUtLogger.error(0x00000000, null); return new ArrayList<String>(); }
		
		// 現在のコマンドが無い場合 > 無視する（通常発生はしない）
		if(m_currentCommand == null) return new ArrayList<String>();
		
		// コマンドが実行されていない場合 > 無視する
		switch(m_currentCommand.executionType()) {
		
		// Returns an empty new list instead of null in every refused case, so callers can always
		// iterate the result.
		case NORMAL :
		case REDO:
		case REGISTER:
			break;
			
		case REVERSE :
		case UNDO:
			reverse = !reverse;	// 逆方向が指定された場合 > 逆転する
			break;
			
		default:
			// コマンドが実行されていない
			// 何もしない
			DrUtLogger.error(0x00000001, null);
			return new ArrayList<String>();
		}
		
		// 追加情報を取得する
		return m_currentCommand.allExtraDataPropertyNamesForReverse(reverse);
		
	}
	
	// 破棄処理
	public void destroy() {
		
		// 破棄済みの場合、何もしない
		if(m_closed) return;
		
		// destroy takes the same lock as the batch runnable. If the executing flag is still set,
		// it logs and leaves the manager open; only a successful pass marks it closed.
		synchronized(this) {
		
			// 実行中の場合エラー
			if(m_isExecutingCommand) { DrUtLogger.error(0x00000000, null); return; }
			
			// 状態を更新する
			m_closed = true;
			// References are dropped so the context, listener and generator are no longer held by
			// this manager.
			m_context = null;
			m_eventListener = null;
			m_idGenerator = null;
			
			// ID変換マップを破棄する
			if(m_collaborationIdMaps != null) {
				m_collaborationIdMaps.clear();
				m_collaborationIdMaps = null;
			}
			
			// その他を破棄する
			m_currentCommand = null;
			m_currentDirection = null;
			m_sendOnlyExtraDataNames = null;
			m_sendOnlyReverseExtraDataNames = null;
			
		}
		
	}
	
	// ID変換マップ操作
	public void setLatestCollaborationIdOfTarget(DrUtId target, DrDirectionType targetType, DrUtId collaborationId) {
		
		// 引数チェック
		if(target == null) { DrUtLogger.error(0x00000000, null); return; }
		
		// マップが無い場合 > 作成する
		if(m_collaborationIdMaps == null) {
			// The map is created lazily on the first set. For each direction type, an inner map
			// links a target ID to the latest collaboration ID recorded for it.
			m_collaborationIdMaps = new EnumMap<DrDirectionType, HashMap<DrUtId,DrUtId>>(DrDirectionType.class);
		}
		
		// マップを取得する
		HashMap<DrUtId,DrUtId> map = m_collaborationIdMaps.get(targetType);
		if(map == null) {
			map = new HashMap<DrUtId, DrUtId>();
			m_collaborationIdMaps.put(targetType, map);
		}
		
		// キーを指定する
		if(collaborationId != null) {
			// A null collaborationId removes the entry rather than storing null. A later get
			// returns null in both cases.
			map.put(target, collaborationId);
		} else {
			map.remove(target);
		}
		
	}
	
	/**
	 * Returns null when nothing has been recorded yet for that direction type or target. Only a
	 * null target is logged.
	 */
	public DrUtId getLatestCollaborationIdOfTarget(DrUtId target, DrDirectionType targetType) {
		
		// 引数チェック
		if(target == null) { DrUtLogger.error(0x00000000, null); return null; }
		
		// マップが無い場合 > 無視する
		if(m_collaborationIdMaps == null) return null;
		
		// マップを取得する
		HashMap<DrUtId,DrUtId> map = m_collaborationIdMaps.get(targetType);
		if(map == null) return null;
		
		// キーを指定する
		return map.get(target);
		
	}
	
	// ID接頭辞チェック
	public boolean checkCurrentCollaborationId(DrUtId collaborationId) {
		
		// 引数チェック
		if(collaborationId == null) { DrUtLogger.error(0x00000000, null); return false; }
		
		// チェック
		return collaborationId.prefix() == m_idGenerator.prefix();
		
	}
	
	// 方向種別を含むターゲット種別の生成
	public static int generateDistinctTargetTypeFromDirectionType(DrDirectionType directionType, int localTargetType) {
		
		// 種が範囲を超えていないことを検証する
		if(localTargetType >= 10000) { DrUtLogger.error(0x00000000, null); return -1; }
		
		// 方向種別ごとに10000単位の範囲を割り当てる
		return localTargetType + 10000 * (directionType.intValue() + 1);
		
	}
	
	// モデル送信
	private void sendDirectionModel(IModel model) {
		
		// 方向モデルが無い場合、作成を試みる
		boolean removeModelNeeded = false;
		// With no model supplied, a temporary direction model is built in the context model's
		// family and destroyed at the end. A direction that cannot be saved sends nothing.
		if(model == null) {
			if(m_currentDirection.canSave()) {
				
				// モデルを作成し保存する
				model = DrDirection.newEmptyDirectionModelWithFamily(m_context.model());
				if(m_currentDirection.saveToModel(model)) {
					
					// 後で破棄
					removeModelNeeded = true;
				
				} else {
					DrUtLogger.error(0x00000000, null);	// 保存に失敗した
					// If saving fails, the temporary model is destroyed at once and nothing is
					// sent.
					DrAcModel.destroy(model);
					return;
					
				}
				
			} else {
				return;	// 保存できない場合は無視する
			}
		}
		
		// 一時的にIDを設定する
		m_currentDirection.setCollaborationId(m_idGenerator.generateId());
		// Each send gets a fresh ID carrying this manager's prefix. The ID is attached to both the
		// direction and the model only for the duration of the send.
		DrDirection.saveCollaborationIdToModel(model, m_currentDirection.collaborationId());
		
		// 追加情報を一時的に設定する
		switch(m_currentDirection.executionType()) {
		
		// The attached extra data follows the direction's execution type. Forward types use
		// extraData, while REVERSE and UNDO use reverseExtraData, matching the flip done by the
		// accessors.
		case NORMAL :
		case REDO:
		case REGISTER:
			if(m_currentCommand.extraData() != null) DrDirection.saveAdditionalDataToModel(model, m_currentCommand.extraData());
			break;
			
		case REVERSE :
		case UNDO :
			if(m_currentCommand.reverseExtraData() != null) DrDirection.saveAdditionalDataToModel(model, m_currentCommand.reverseExtraData());
			break;
		
		default:
			DrUtLogger.error(0x00000001, null);	// 無効な値
			break;
		}
		
		// 送信直前の事前処理を行う
		m_currentDirection.beforeSendModel(model);
		
		// 送信する
		m_context.collaborationManager().sendModel(model, m_currentCommand.collaborationType(), m_currentCommand.collaborationTarget());
		
		// 送信直後の事後処理を行う
		m_currentDirection.afterSendModel(model);
		
		// IDと追加情報プロパティを解除する
		m_currentDirection.setCollaborationId(null);
		// Clearing the ID and additional data matters when the model was read from the saved
		// command model. The command model registered in the undo model then does not keep them.
		DrDirection.saveCollaborationIdToModel(model, null);
		DrDirection.saveAdditionalDataToModel(model, null);
		
		// モデルを新規作成したなら破棄する
		if(removeModelNeeded) {
			// Only a model built here is destroyed; a model passed in stays with the command model
			// it came from.
			DrAcModel.destroy(model);
		}
		
	}
	
	
	// 状態
	private boolean	m_closed;
	
	// コンテキスト
	private DrModuleContext m_context;
	
	// ID生成
	private DrUtIdGenerator m_idGenerator;
	
	// ID変換マップ
	private EnumMap<DrDirectionType, HashMap<DrUtId,DrUtId>> m_collaborationIdMaps;
	
	// 実行情報
	private boolean m_isExecutingCommand;			// コマンド実行中か
	/**
	 * Non-null only during a step. The extra-data accessors and sendDirectionModel all act on this
	 * command.
	 */
	private DrCommand m_currentCommand;				// 現在処理中のコマンド
	/**
	 * The stored direction chosen for the current step, or null between steps.
	 * currentExecutionType reads its type.
	 */
	private DrDirection m_currentDirection;			// 現在処理中の方向
	/**
	 * Forward-side names set with sendOnly during the current step. The set is created on first
	 * use, emptied per command, and its names are removed from the command at the end of the step.
	 */
	private HashSet<String> m_sendOnlyExtraDataNames;
	/**
	 * Reverse-side names set with sendOnly, handled the same way as the forward set.
	 */
	private HashSet<String> m_sendOnlyReverseExtraDataNames;
	
}
