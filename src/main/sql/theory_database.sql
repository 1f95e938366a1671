-- Question bank shipped as src/main/assets/databases/theory_database.db. Rebuild with:
--   rm -f src/main/assets/databases/theory_database.db
--   sqlite3 src/main/assets/databases/theory_database.db < src/main/sql/theory_database.sql
PRAGMA page_size = 1024;
PRAGMA user_version = 9;

CREATE TABLE primary_categories (_id INTEGER PRIMARY KEY, topic_index INTEGER NOT NULL UNIQUE,
    name TEXT NOT NULL, image TEXT, is_locked INTEGER NOT NULL DEFAULT 0);

CREATE TABLE questions (_id INTEGER PRIMARY KEY, accepted_id TEXT NOT NULL UNIQUE, image_name TEXT,
    question TEXT NOT NULL, explanation TEXT, primary_topic_index INTEGER NOT NULL,
    secondary_topic_index INTEGER NOT NULL DEFAULT -1, is_flagged INTEGER NOT NULL DEFAULT 0,
    flagged_time INTEGER NOT NULL DEFAULT 0, flagged_need_upload INTEGER NOT NULL DEFAULT 0,
    last_correct_attempts INTEGER NOT NULL DEFAULT 0);

CREATE TABLE answers (_id INTEGER PRIMARY KEY, accepted_id TEXT NOT NULL, image_name TEXT,
    answer TEXT NOT NULL, is_correct INTEGER NOT NULL DEFAULT 0);
CREATE INDEX answers_accepted_id ON answers (accepted_id);

CREATE TABLE questions_logs_v2 (_id INTEGER PRIMARY KEY AUTOINCREMENT, accepted_id TEXT NOT NULL,
    answered_correctly INTEGER NOT NULL, date INTEGER NOT NULL);

CREATE TABLE test_logs (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER NOT NULL,
    duration INTEGER NOT NULL DEFAULT 0, is_mock INTEGER NOT NULL DEFAULT 0, result REAL,
    vehicle_index INTEGER, test_need_upload INTEGER NOT NULL DEFAULT 0);

CREATE TABLE owned_items (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, unique_id TEXT,
    user_id TEXT, owned_item_need_upload INTEGER NOT NULL DEFAULT 0);

CREATE TABLE case_studies (_id INTEGER PRIMARY KEY, scenario TEXT NOT NULL);

CREATE TABLE case_study_questions (_id INTEGER PRIMARY KEY, case_study_id INTEGER NOT NULL,
    accepted_id TEXT NOT NULL, content TEXT NOT NULL);

INSERT INTO primary_categories (_id, topic_index, name, image, is_locked) VALUES
 (1, 0, 'Alertness', 'topic_alertness', 0),
 (2, 1, 'Attitude', 'topic_attitude', 0),
 (3, 2, 'Safety and your motorcycle', 'topic_safety', 1),
 (4, 3, 'Road and weather conditions', 'topic_weather', 1);

INSERT INTO questions (_id, accepted_id, image_name, question, explanation, primary_topic_index) VALUES
 (1, 'AL001', NULL, 'You are about to turn right into a side road. What should you do just before you turn?',
  'A final look over your right shoulder checks the blind spot for anyone about to overtake you.', 0),
 (2, 'AL002', NULL, 'Why should you check your mirrors before slowing down?',
  'Knowing how close following traffic is lets you brake early and gently, or signal in good time.', 0),
 (3, 'AL003', NULL, 'Which TWO of these can take your attention away from the road? Mark two answers.',
  'A phone call or loud music divides your attention, so you may miss hazards and warning sounds.', 0),
 (4, 'AL004', NULL, 'You begin to feel tired on a long journey. What should you do?',
  'Tiredness slows your reactions. Stop somewhere safe and rest before you ride on.', 0),
 (5, 'AT001', NULL, 'A driver behind you is following much too closely. What should you do?',
  'A bigger gap ahead lets you slow down gradually, which gives the close driver more time to react.', 1),
 (6, 'AT002', NULL, 'When may you use your horn while moving?',
  'The horn is only for warning other road users that you are there, never to show annoyance.', 1),
 (7, 'AT003', NULL, 'Pedestrians are waiting to cross at a zebra crossing ahead. What should you do?',
  'Be ready to stop for them. Do not wave them across: another vehicle may not stop.', 1),
 (8, 'AT004', NULL, 'A bus ahead is signalling to pull away from a stop. What should you do?',
  'Give way to buses pulling out when it is safe to do so.', 1),
 (9, 'SM001', NULL, 'What is the least tread depth allowed on the tyres of a motorcycle over 50 cc?',
  'The tread must be at least 1 mm deep across three-quarters of the breadth, with a visible pattern on the rest.', 2),
 (10, 'SM002', NULL, 'Why should you wear bright or fluorescent clothing in daylight?',
  'Bright colours make you easier to see against the background of traffic and buildings.', 2),
 (11, 'SM003', NULL, 'Your drive chain is much too slack. What could happen?',
  'A slack chain can jump off the sprockets and jam the rear wheel.', 2),
 (12, 'SM004', NULL, 'You have just had new tyres fitted. How should you ride at first?',
  'New tyres can be slippery until their surface has worn in, so brake and lean gently.', 2),
 (13, 'RW001', NULL, 'How much longer can your stopping distance be on an icy road than on a dry one?',
  'On ice, stopping distances can be up to ten times longer than on a dry road.', 3),
 (14, 'RW002', 'q_red_circle_sign', 'Most road signs in this shape give what kind of message?',
  'Circular signs give orders. Triangles warn and rectangles inform.', 3),
 (15, 'RW003', NULL, 'You are riding in heavy rain. What should you do?',
  'Spray and a wet road mean you need at least twice the usual gap to the vehicle in front.', 3),
 (16, 'RW004', NULL, 'When must you use your headlight in fog?',
  'Use dipped headlights when visibility is seriously reduced, generally to less than 100 metres.', 3);

INSERT INTO answers (accepted_id, answer, is_correct) VALUES
 ('AL001', 'Take a final look over your right shoulder', 1),
 ('AL001', 'Sound your horn', 0),
 ('AL001', 'Switch on your hazard warning lights', 0),
 ('AL001', 'Cancel your indicator', 0),
 ('AL002', 'To know how close the traffic behind you is', 1),
 ('AL002', 'To check that your brake light works', 0),
 ('AL002', 'To see whether your indicator is flashing', 0),
 ('AL002', 'To make sure the road ahead is clear', 0),
 ('AL003', 'Taking a phone call through a headset', 1),
 ('AL003', 'Listening to loud music through earphones', 1),
 ('AL003', 'Riding with a clean visor', 0),
 ('AL003', 'Using dipped headlights in daylight', 0),
 ('AL004', 'Stop somewhere safe and rest', 1),
 ('AL004', 'Ride faster to finish sooner', 0),
 ('AL004', 'Open your visor and keep going', 0),
 ('AL004', 'Ride on the hard shoulder', 0),
 ('AT001', 'Leave a bigger gap to the vehicle ahead', 1),
 ('AT001', 'Brake sharply to warn the driver', 0),
 ('AT001', 'Speed up to get away', 0),
 ('AT001', 'Wave the driver past', 0),
 ('AT002', 'To warn others that you are there', 1),
 ('AT002', 'To show that you are annoyed', 0),
 ('AT002', 'To greet a friend', 0),
 ('AT002', 'To claim your right of way', 0),
 ('AT003', 'Be ready to slow down and stop', 1),
 ('AT003', 'Wave them across', 0),
 ('AT003', 'Sound your horn', 0),
 ('AT003', 'Flash your headlight', 0),
 ('AT004', 'Give way to it if it is safe', 1),
 ('AT004', 'Speed up to pass before it moves', 0),
 ('AT004', 'Sound your horn', 0),
 ('AT004', 'Flash your headlight to hurry it', 0),
 ('SM001', '1 mm across three-quarters of the breadth', 1),
 ('SM001', '1.6 mm across the central three-quarters', 0),
 ('SM001', '2 mm across the whole breadth', 0),
 ('SM001', '0.5 mm across the central half', 0),
 ('SM002', 'It helps other road users to see you', 1),
 ('SM002', 'It keeps you warmer', 0),
 ('SM002', 'It is required by law', 0),
 ('SM002', 'It protects you in a fall', 0),
 ('SM003', 'It could come off and lock the rear wheel', 1),
 ('SM003', 'The engine could overheat', 0),
 ('SM003', 'The front brake could fail', 0),
 ('SM003', 'The fuel use would drop', 0),
 ('SM004', 'Gently, as they may be slippery at first', 1),
 ('SM004', 'Fast, to warm them up quickly', 0),
 ('SM004', 'With lower tyre pressures', 0),
 ('SM004', 'As usual, since new tyres grip best', 0),
 ('RW001', 'Up to ten times', 1),
 ('RW001', 'Up to twice', 0),
 ('RW001', 'Up to three times', 0),
 ('RW001', 'Up to five times', 0),
 ('RW002', 'Orders', 1),
 ('RW002', 'Warnings', 0),
 ('RW002', 'Information', 0),
 ('RW002', 'Directions', 0),
 ('RW003', 'Leave at least twice the usual gap ahead', 1),
 ('RW003', 'Ride close behind a lorry for shelter', 0),
 ('RW003', 'Use your rear fog light only', 0),
 ('RW003', 'Brake hard and often to dry the brakes', 0),
 ('RW004', 'When visibility is seriously reduced', 1),
 ('RW004', 'Only after dark', 0),
 ('RW004', 'Only on motorways', 0),
 ('RW004', 'Never, as it dazzles others', 0);

INSERT INTO case_studies (_id, scenario) VALUES
 (1, 'Sam rides to work on a wet and foggy autumn morning. The roads are busy and the traffic throws up spray.'),
 (2, 'Alex has just had new tyres fitted and sets off on a long trip. The drive chain has not been checked for a while.');

INSERT INTO case_study_questions (_id, case_study_id, accepted_id, content) VALUES
 (1, 1, 'RW004', 'The fog thickens as Sam leaves town. When must Sam use the headlight?'),
 (2, 1, 'RW003', 'The rain becomes heavy. What should Sam do?'),
 (3, 1, 'AL002', 'Sam has to slow down for a queue ahead. Why should Sam check the mirrors first?'),
 (4, 1, 'RW001', 'In winter the same road is icy. How much longer can Sam''s stopping distance be than on a dry day?'),
 (5, 2, 'SM004', 'How should Alex ride on the new tyres at first?'),
 (6, 2, 'SM003', 'Alex finds that the drive chain is much too slack. What could happen?'),
 (7, 2, 'AL004', 'After three hours Alex begins to feel tired. What should Alex do?'),
 (8, 2, 'AT001', 'A car behind Alex is following much too closely. What should Alex do?');

-- The second question bank (drawer: Question Bank) groups the same questions by its own topics.
-- Its locks follow the primary set's: each unlock opens the next topic of both sets.
CREATE TABLE secondary_categories (_id INTEGER PRIMARY KEY, topic_index INTEGER NOT NULL UNIQUE,
    name TEXT NOT NULL, image TEXT, is_locked INTEGER NOT NULL DEFAULT 0);

INSERT INTO secondary_categories (_id, topic_index, name, image, is_locked) VALUES
 (1, 0, 'Riding skills and attitude', 'topic_alertness', 0),
 (2, 1, 'Your motorcycle', 'topic_safety', 1),
 (3, 2, 'Roads and weather', 'topic_weather', 1);

UPDATE questions SET secondary_topic_index = CASE WHEN primary_topic_index < 2 THEN 0 ELSE primary_topic_index - 1 END;
